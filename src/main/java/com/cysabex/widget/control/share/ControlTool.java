/*
 * Static helpers used around sharing: render a view into a bitmap capped at 1.5 screen heights,
 * save a bitmap as PNG to one fixed temp path under the debug root, delete a file by path, and
 * format a number string to two decimals.
 */
package com.cysabex.widget.control.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class ControlTool {
	
	
	
	/**
	 * 将View绘制为Bitmap，高度最多为屏幕高度的1.5倍
	 */
	public static Bitmap convertViewToBitmap(View v) {
		if(v==null){
			return null;
		}
		int viewHeight = v.getHeight() ;
		// Only the height is clamped: with a 1000 px screen height, a 2000 px tall view gives a
		// 1500 px bitmap holding just its top part.
		if(v.getHeight() > AcpConfig.S_scrHeight * 1.5){
			viewHeight = (int) (AcpConfig.S_scrHeight * 1.5) ;
		}
		Bitmap bitmap =  Bitmap.createBitmap(v.getWidth(), viewHeight, Bitmap.Config.RGB_565);
		Canvas bmpCanvas = new Canvas(bitmap);
		v.draw(bmpCanvas);
		return bitmap;
	}
	
	
	
	/**
	 * 保存图片
	 */
	public static String saveBitmap2file(Bitmap mBitmap) {
		String rootPath = DebugLog.getRootPath(null);
		if(!StringTool.isNotNull(rootPath)){
			return null;
		}
		String picName = null;
		OutputStream fOut = null;
		try {
			File f = new File(rootPath+"/adimage");
			if (!f.exists()) {
				f.mkdirs();
			}
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			// Every save writes this same file, so a later share replaces the earlier image.
			picName = rootPath+"/adimage/acp_temp.png";
			fOut = new FileOutputStream(picName);
			mBitmap.compress(format, 100, fOut);
		} catch (Exception e) {
			e.printStackTrace();
			picName = null;
		}finally{
			try{
				if(fOut!=null){fOut.close();}}catch(Exception ex){}
		}
		return picName;
	}
	
	
	
	
	public static void delPic(String path){
		if(path!=null){
			File f = new File(path);
			if(f.exists()){
				f.delete();
			}
		}
	}
	
	
	
	public static String cutDoubleStr(String str){
		// Non-numeric input throws NumberFormatException; "3" formats as "3.00".
		Double val = Double.valueOf(str);
		DecimalFormat df = new DecimalFormat("0.00");//保留两位小数位。
		return df.format(val);
	}

}
