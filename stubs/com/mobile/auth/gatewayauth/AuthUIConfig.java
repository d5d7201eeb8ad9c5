// Stand-in for Aliyun's phone-number sign-in SDK (not served): the auth page's settings. The
// stand-in page draws the ones kept here; offsets, sizes, colours and animations are accepted as-is.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    String privacyOne = "", privacyTwo = "", slogan = "", logo = "", logBtnBg = "", pageBg = "";
    boolean navHidden, privacyState, dialogBottom;
    int logoWidth, logoHeight, dialogHeight;

    public static class Builder {
        private final AuthUIConfig c = new AuthUIConfig();

        public Builder setAppPrivacyOne(String name, String url) { c.privacyOne = name; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { c.privacyTwo = name; return this; }
        public Builder setNavHidden(boolean hidden) { c.navHidden = hidden; return this; }
        public Builder setPrivacyState(boolean checked) { c.privacyState = checked; return this; }
        public Builder setLogoImgPath(String drawable) { c.logo = drawable; return this; }
        public Builder setLogoWidth(int dp) { c.logoWidth = dp; return this; }
        public Builder setLogoHeight(int dp) { c.logoHeight = dp; return this; }
        public Builder setSloganText(String text) { c.slogan = text; return this; }
        public Builder setLogBtnBackgroundPath(String drawable) { c.logBtnBg = drawable; return this; }
        public Builder setPageBackgroundPath(String drawable) { c.pageBg = drawable; return this; }
        public Builder setDialogBottom(boolean bottom) { c.dialogBottom = bottom; return this; }
        public Builder setDialogHeight(int dp) { c.dialogHeight = dp; return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        public Builder setWebViewStatusBarColor(int color) { return this; }
        /**
         * The flag is ignored here, while the SDK hides its switch-account link by it.
         */
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setLogoOffsetY(int dp) { return this; }
        public Builder setNumFieldOffsetY(int dp) { return this; }
        public Builder setNumberSizeDp(int dp) { return this; }
        public Builder setSloganOffsetY(int dp) { return this; }
        public Builder setSloganTextSizeDp(int dp) { return this; }
        public Builder setLogBtnOffsetY(int dp) { return this; }
        public Builder setLogBtnHeight(int dp) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int dp) { return this; }
        public Builder setLogBtnTextSizeDp(int dp) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setStatusBarUIFlag(int flag) { return this; }
        public Builder setAuthPageActIn(String in, String out) { return this; }
        public Builder setAuthPageActOut(String in, String out) { return this; }
        /**
         * Vendor privacy prefix and suffix, mask-tap closing, screen orientation and the privacy
         * alert are ignored as well, though the SDK acts on each.
         */
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setTapAuthPageMaskClosePage(boolean close) { return this; }
        public Builder setScreenOrientation(int orientation) { return this; }
        public Builder setSwitchOffsetY(int dp) { return this; }
        public Builder setPrivacyAlertIsNeedShow(boolean show) { return this; }

        public AuthUIConfig create() {
            return c;
        }
    }
}
