/*
 * Static helpers for Android screens: clipboard copy, resource lookups by name, dp-to-pixel
 * conversion, focus and soft keyboard control, resizing and restyling views, drawing a view to a
 * bitmap, toasts, and a table from names to numbers. The lookups that take no Context need
 * AcpConfig.S_applicationContext and S_applicationPackageName to be set first. Until then getResId
 * returns 0 and getResIdArray returns null. getResIdArray passes the id from getResId to
 * getIntArray. Two static fields hold state that every caller shares: lastClickTime, used by
 * isFastClick, and the WorldCupTeamImg map, filled by initWorldCupTeamLog.
 */
package com.velteren.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velteren.common.config.AcpConfig;

import java.util.HashMap;

public class UiTool {
	/**
	 * Time of the last click that isFastClick let through, in milliseconds since the epoch. It
	 * starts at 0 and is one value for every button and caller, so a click on one button can block
	 * a quick click on another.
	 */
	private static long lastClickTime;
	/**
	 * 复制粘贴文字
	 * @param context
	 * @param str
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String str) {
		ClipboardManager clip=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has a null label, and setting it replaces whatever the clipboard held before.
		ClipData data=ClipData.newPlainText(null, str);
		clip.setPrimaryClip(data);
	}

	/**
	 * 从布局文件读取的控件id
	 * @param context
	 * @param type 对象资源类型，如int, string等
	 * @param name 对象资源名称
	 * @return 取值成功返回正整数，失败则返回0
	 */
	public static int getResId(Context context, String type, String name) {
		int id = 0;
		try {
			// getIdentifier returns 0 when the package has no resource of that name and type, so a
			// missing name gives 0 rather than an exception.
			id = context.getResources().getIdentifier(name, type, context.getPackageName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}
	
	/**
	 * 从布局文件读取的控件id
	 * @param type 对象资源类型，如int, string, array等
	 * @param name 对象资源名称
	 * @return 取值成功返回正整数，失败则返回0
	 */
	public static int getResId(String type, String name) {
		int id = 0;
        // If either config value is still null, no lookup is made and 0 is returned, the same
        // result as a name that does not exist.
        if (AcpConfig.S_applicationContext != null && AcpConfig.S_applicationPackageName != null) {
        	try {
    			id = AcpConfig.S_applicationContext.getResources().getIdentifier(name, type, AcpConfig.S_applicationPackageName);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
        }
		return id;
	}
	
	/**
	 * 获取int[]类型资源
	 * @param type 对象资源类型
	 * @param name 对象资源名称
	 * @return
	 */
	public static int[] getResIdArray(String type, String name) {
		if (AcpConfig.S_applicationContext != null && AcpConfig.S_applicationPackageName != null) {
			// Fallback result of two zeros, returned when the lookup throws. Trace: an unknown
			// name gives getResId 0, getIntArray(0) throws Resources.NotFoundException, that is
			// caught, and {0, 0} is returned. Callers must handle this array as well as null when
			// the config is unset.
			int[] ret = new int[2];
			try {
				ret = AcpConfig.S_applicationContext.getResources().getIntArray(getResId(type, name));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dpToPx(int dp) {
		// Integer arithmetic, so the result is truncated. The result is in pixels only when
		// S_scrDensity uses the same dpi scale as DENSITY_DEFAULT (160). Example: 10 dp at 480
		// gives 4800 / 160 = 30, and 1 dp at 240 gives 240 / 160 = 1, not 1.5.
		return dp * AcpConfig.S_scrDensity / DisplayMetrics.DENSITY_DEFAULT;
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// applyDimension returns a float and the cast drops the fraction. Example: 1 dp at density
		// 1.5 gives 1.5, which becomes 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	/**
	 * 设定输入焦点
	 * @param view
	 */
	public static void setViewFocusable(View view) {
		// The view is made focusable in both modes first, because requestFocus does nothing on a
		// view that cannot take focus.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();
	}
	
	/**
	 * 关闭输入法
	 * @param context
	 * @param view 
	 */
	public static void closeInput (Context context, View view) {
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(view.getWindowToken(), 0);/*取消安卓键盘*/
	}
	
	/**
	 * 防止相同按钮重复点击
	 * @param intervalMillis 毫秒数
	 */
	public static boolean isFastClick(long intervalMillis) {
		long time = System.currentTimeMillis();  
		// Elapsed time since the last accepted click. Example with a 500 ms interval: last
		// accepted at 1000, a click at 1300 gives 300 and is reported as fast. A click at 1600
		// gives 600, is accepted, and becomes the new base.
		long timeD = time - lastClickTime;  
	        
	    // A difference of zero or less, such as a second call in the same millisecond or a clock
	    // set back, counts as not fast and resets the base time.
	    if (0 < timeD && timeD < intervalMillis) {    
	        // A rejected click does not move lastClickTime, so the window is measured from the
	        // last accepted click and not from the most recent tap.
	        return true;    
	    }
	    
	    lastClickTime = time;
	    return false;
	}
	
	/**
	 * 改变view的背景图片
	 */
	public static void changeViewBackground(View v, int ok_id, Context context) {
		v.setBackgroundResource(ok_id);
	}
	
	/**
	 * 改变文字的颜色
	 */
	@SuppressWarnings("deprecation")
	public static void changeTxtColor(View v, int okimg_id, int txtcolor_id, Context context) {
		((TextView)v).setBackgroundDrawable(context.getResources().getDrawable(okimg_id));
		((TextView)v).setTextColor(context.getResources().getColor(txtcolor_id));
	}
	
	/**
	 * 改变文字的颜色
	 */
	public static void changeTxtColor(TextView tx, int color,Context context) {
		if ( tx != null ) {
			// A null TextView is ignored, but the context must not be null.
			tx.setTextColor(context.getResources().getColor(color));
		}
	}
	
	/**
	 * 修改view的高度
	 */
	public static void setViewHeight(View v, int height) {
		// getLayoutParams returns null until the view has params, for example from being added to
		// a parent or inflated, so calling this earlier throws.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = height;
		// Setting the params again, rather than only changing the field, makes the view request a
		// new layout so the new size is applied.
		v.setLayoutParams(lp);
	}
	
	
	/**
	 * 修改view的宽度
	 */
	public static void setViewWidth(View v, int width) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		v.setLayoutParams(lp);
	}
	
	/**
	 * 修改view的宽高度
	 */
	public static void setViewWidth(View v, int width, int height) {
		// This overload sets both width and height, even though it has the same name as the
		// width-only method.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
	}
	
	/**
	 * 按id数组从父view中批量查找子view
	 */
	public static void setViewArray(int resIdArr[], View arr[], View parent) {
		// Does nothing unless both arrays are non-null and the same length and the parent exists.
		// The caller's array is filled in place.
		if (resIdArr != null && arr != null && (resIdArr.length == arr.length) && parent != null) {
			for (int i = 0; i < arr.length; i++) {
				// An entry becomes null when the parent has no descendant with that id.
				arr[i] = parent.findViewById(resIdArr[i]);
			}
		}
	}
	
	/**
     * 隐藏子菜单窗口
     */
    public static void hideItemYy(PopupWindow p_window) {
    	// Safe to call with null or with a window already closed, because dismiss is only called
    	// on a window that is showing.
    	if(p_window != null &&  p_window.isShowing()) {
    		p_window.dismiss();
    	}
    }
    
	/**
	 * 将view绘制为Bitmap
	 */
	public static Bitmap convertViewToBitmap(View view) {
		if (view == null) {
			return null;
		}
		
		// Uses the current laid-out size. A view that has not been measured has width or height 0,
		// and createBitmap throws for that. With ARGB_8888 each pixel takes 4 bytes, so a 100 x
		// 200 view needs 80,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Draws the view's current state onto the bitmap through the canvas that wraps it.
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Public, mutable and static, so any code can read or change it, and its contents last for the
	 * life of the process.
	 */
	public static HashMap<String, Integer> WorldCupTeamImg=new HashMap<String, Integer>();
	public static void initWorldCupTeamLog(Context context){
		
		// Fills the map only while it is empty, so repeated calls do no extra work. If anything
		// else adds an entry first, none of these entries are added.
		if(WorldCupTeamImg.size()==0){
			//球队名称，增加个队伍时在添加
			WorldCupTeamImg.put("斯洛文尼亚", 581);
			WorldCupTeamImg.put("乌克兰", 582);
			WorldCupTeamImg.put("波兰", 585);
			WorldCupTeamImg.put("丹麦", 586);
			
			WorldCupTeamImg.put("塞尔维亚", 589);
			WorldCupTeamImg.put("瑞典", 590);
			WorldCupTeamImg.put("比利时", 591);
			WorldCupTeamImg.put("荷兰", 592);
			
			WorldCupTeamImg.put("瑞士", 594);
			WorldCupTeamImg.put("法国", 595);
			WorldCupTeamImg.put("德国", 596);
			
			WorldCupTeamImg.put("英格兰", 675);
			WorldCupTeamImg.put("俄罗斯", 677);
			WorldCupTeamImg.put("捷克", 678);
			WorldCupTeamImg.put("斯洛伐克", 683);
			
			WorldCupTeamImg.put("希腊", 688);
			WorldCupTeamImg.put("葡萄牙", 696);
			WorldCupTeamImg.put("阿根廷", 697);
			WorldCupTeamImg.put("乌拉圭", 698);
			
			WorldCupTeamImg.put("克罗地亚", 699);
			WorldCupTeamImg.put("意大利", 702);
			WorldCupTeamImg.put("西班牙", 703);
			WorldCupTeamImg.put("哥伦比亚", 706);
			
			WorldCupTeamImg.put("巴拉圭", 707);
			WorldCupTeamImg.put("巴西", 709);
			WorldCupTeamImg.put("厄瓜多尔", 710);
			WorldCupTeamImg.put("智利", 711);
			WorldCupTeamImg.put("波黑", 712);
			WorldCupTeamImg.put("伊朗", 713);
			WorldCupTeamImg.put("尼日利亚", 719);
			WorldCupTeamImg.put("喀麦隆", 723);
			WorldCupTeamImg.put("洪都拉斯", 724);
			WorldCupTeamImg.put("美国", 727);
			WorldCupTeamImg.put("南非", 732);
			WorldCupTeamImg.put("安哥拉", 733);
			WorldCupTeamImg.put("科特迪瓦", 737);
			WorldCupTeamImg.put("加纳", 738);
			WorldCupTeamImg.put("多哥", 744);
			WorldCupTeamImg.put("墨西哥", 747);
			WorldCupTeamImg.put("突尼斯", 749);
			WorldCupTeamImg.put("朝鲜", 799);
			WorldCupTeamImg.put("沙特阿拉伯", 813);
			WorldCupTeamImg.put("韩国", 820);
			WorldCupTeamImg.put("日本", 825);
			WorldCupTeamImg.put("特立尼达和多巴哥", 831);
			WorldCupTeamImg.put("澳大利亚", 832);
			WorldCupTeamImg.put("哥斯达黎加", 833);
			// Several values are stored under two keys, as 833 is here and as 16836, 999003,
			// 999015, 999060 and 999103 are, so either spelling of the name finds the same number.
			WorldCupTeamImg.put("哥斯达", 833);
			WorldCupTeamImg.put("新西兰", 1995);
			WorldCupTeamImg.put("阿尔及利亚", 16836);
			WorldCupTeamImg.put("阿尔及利", 16836);
			
			WorldCupTeamImg.put("奥格斯堡", 999001);
			WorldCupTeamImg.put("柏林赫塔", 999002);
			WorldCupTeamImg.put("拜仁慕尼黑", 999003);
			WorldCupTeamImg.put("拜仁", 999003);
			WorldCupTeamImg.put("布伦瑞克", 999004);
			WorldCupTeamImg.put("多特蒙德", 999005);
			WorldCupTeamImg.put("法兰克福", 999006);
			WorldCupTeamImg.put("费莱堡", 999007);
			WorldCupTeamImg.put("汉堡", 999008);
			WorldCupTeamImg.put("汉诺威96", 999009);
			WorldCupTeamImg.put("霍芬海姆", 999010);
			WorldCupTeamImg.put("勒沃库森", 999011);
			WorldCupTeamImg.put("美茵茨", 999012);
			WorldCupTeamImg.put("门兴格拉德巴赫", 999013);
			WorldCupTeamImg.put("纽伦堡", 999014);
			WorldCupTeamImg.put("沙尔克", 999015);
			WorldCupTeamImg.put("沙尔克04", 999015);
			WorldCupTeamImg.put("斯图加特", 999016);
			WorldCupTeamImg.put("沃尔夫斯堡", 999017);
			
			
			WorldCupTeamImg.put("云达不莱梅", 999018);
			WorldCupTeamImg.put("阿梅西亚", 999019);
			WorldCupTeamImg.put("埃尔切", 999020);
			WorldCupTeamImg.put("奥萨苏纳", 999021);
			WorldCupTeamImg.put("巴列卡诺", 999022);
			WorldCupTeamImg.put("巴塞罗那", 999023);
			WorldCupTeamImg.put("贝蒂斯", 999024);
			WorldCupTeamImg.put("毕尔巴鄂", 999025);
			WorldCupTeamImg.put("格拉纳达", 999026);
			WorldCupTeamImg.put("赫塔菲", 999027);
			WorldCupTeamImg.put("皇家社会", 999028);
			WorldCupTeamImg.put("皇马", 999029);
			WorldCupTeamImg.put("莱万特", 999030);
			WorldCupTeamImg.put("马竞", 999031);
			WorldCupTeamImg.put("马拉加", 999032);
			WorldCupTeamImg.put("塞维利亚", 999033);
			WorldCupTeamImg.put("赛巴塔", 999034);
			WorldCupTeamImg.put("瓦伦西亚", 999035);
			WorldCupTeamImg.put("维拉里尔", 999036);
			WorldCupTeamImg.put("西班牙人", 999037);
			WorldCupTeamImg.put("阿森纳", 999038);
			WorldCupTeamImg.put("阿斯顿维拉", 999039);
			WorldCupTeamImg.put("埃弗顿", 999040);
			WorldCupTeamImg.put("富勒姆", 999041);
			WorldCupTeamImg.put("胡尔城", 999042);
			WorldCupTeamImg.put("卡迪夫", 999043);
			WorldCupTeamImg.put("利物浦", 999044);
			WorldCupTeamImg.put("曼城", 999045);
			WorldCupTeamImg.put("曼联", 999046);
			WorldCupTeamImg.put("南安普顿", 999047);
			WorldCupTeamImg.put("纽卡斯尔", 999048);
			WorldCupTeamImg.put("诺维奇", 999049);
			WorldCupTeamImg.put("切尔西", 999050);
			WorldCupTeamImg.put("热刺", 999051);
			WorldCupTeamImg.put("桑德兰", 999052);
			WorldCupTeamImg.put("水晶宫", 999053);
			WorldCupTeamImg.put("斯托克城", 999054);
			WorldCupTeamImg.put("斯旺西", 999055);
			WorldCupTeamImg.put("西布罗姆维奇", 999056);
			WorldCupTeamImg.put("西汉姆", 999057);
			WorldCupTeamImg.put("足总杯", 999058);
			
			WorldCupTeamImg.put("阿雅克肖", 999059);
			WorldCupTeamImg.put("巴黎圣日耳曼", 999060);
			
			WorldCupTeamImg.put("巴黎圣日尔曼", 999060);
			WorldCupTeamImg.put("巴斯蒂亚", 999061);
			WorldCupTeamImg.put("波尔多", 999062);
			WorldCupTeamImg.put("布雷斯特", 999063);
			WorldCupTeamImg.put("兰斯", 999064);
			WorldCupTeamImg.put("雷恩", 999065);
			WorldCupTeamImg.put("里昂", 999066);
			WorldCupTeamImg.put("里尔", 999067);
			WorldCupTeamImg.put("洛里昂", 999068);
			WorldCupTeamImg.put("马赛", 999069);
			WorldCupTeamImg.put("蒙彼利埃", 999070);
			WorldCupTeamImg.put("南锡", 999071);
			WorldCupTeamImg.put("尼斯", 999072);
			WorldCupTeamImg.put("圣埃蒂安", 999073);
			WorldCupTeamImg.put("索肖", 999074);
			WorldCupTeamImg.put("特鲁瓦", 999075);
			WorldCupTeamImg.put("图卢兹", 999076);
			WorldCupTeamImg.put("瓦朗谢纳", 999077);
			WorldCupTeamImg.put("依云", 999078);
			WorldCupTeamImg.put("奥特兰大", 999079);
			WorldCupTeamImg.put("巴勒镇", 999080);
			WorldCupTeamImg.put("博洛尼亚", 999081);
			WorldCupTeamImg.put("都灵", 999082);
			WorldCupTeamImg.put("费洛伦啦", 999083);
			WorldCupTeamImg.put("国际米兰", 999084);
			WorldCupTeamImg.put("卡利亚里", 999085);
			WorldCupTeamImg.put("拉齐奥", 999086);
			WorldCupTeamImg.put("利沃诺", 999087);
			WorldCupTeamImg.put("罗马", 999088);
			WorldCupTeamImg.put("那不勒斯", 999089);
			WorldCupTeamImg.put("帕尔马", 999090);
			WorldCupTeamImg.put("切沃", 999091);
			WorldCupTeamImg.put("热那亚", 999092);
			WorldCupTeamImg.put("萨索洛", 999093);
			WorldCupTeamImg.put("桑普多利亚", 999094);
			WorldCupTeamImg.put("维罗纳", 999095);
			WorldCupTeamImg.put("乌迪内斯", 999096);
			WorldCupTeamImg.put("锡耶纳", 999097);
			WorldCupTeamImg.put("尤文图斯", 999098);
			WorldCupTeamImg.put("加拉塔萨雷", 999099);
			WorldCupTeamImg.put("马德里竞技", 999100);
			WorldCupTeamImg.put("泽尼特", 999101);
			WorldCupTeamImg.put("AC米兰", 999102);
			WorldCupTeamImg.put("奥林匹亚科斯", 999103);
			WorldCupTeamImg.put("奥林匹亚", 999103);
			WorldCupTeamImg.put("圣彼得堡", 999104);
		}
	}
	
	
	public static void changeBG(View ibtn, int ok_id,
			Context context) {
		// The drawable is loaded through the given context's resources, so the id must belong to
		// that context's package.
		ibtn.setBackgroundDrawable(context.getResources().getDrawable(ok_id));
	}
	
	
	public static void DisplayToast(Context context, String s) {

		// Null context, null text and empty text are all ignored, so callers can pass unchecked
		// messages.
		if ( context == null || s == null || "".equals(s) ) {
			return;
		}
		Toast toast=Toast.makeText(context, s, Toast.LENGTH_SHORT);
		 toast.show();
	}
		
	public static void setViewBGImag(View ibtn, int ok_id,
			Context context) {
		
		
			// Has the same effect as changeViewBackground. The context argument is not needed
			// because the view loads the resource itself.
			ibtn.setBackgroundResource(ok_id);
	}
	
	
}
