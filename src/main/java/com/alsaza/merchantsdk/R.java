package com.alsaza.merchantsdk;

public final class R {
    public static final class string {
        public static final int error_code_app_unavailable = 0x7f070111;
        public static final int error_code_appswitch_failed = 0x7f070112;
        public static final int error_code_generic = 0x7f070113;
        public static final int error_code_issuer_app_outdated = 0x7f070114;
        public static final int error_code_issuer_app_timeout = 0x7f070115;
        public static final int error_code_issuer_limit_breached = 0x7f070116;
        public static final int error_code_merchant_app_timeout = 0x7f070117;
        public static final int error_code_merchant_invalid = 0x7f070118;
        public static final int error_code_merchant_sdk_outdated = 0x7f070119;
        public static final int error_code_no_app_selected = 0x7f07011a;
        public static final int error_code_receipt_signature_invalid = 0x7f07011b;
        public static final int error_code_request_invalid = 0x7f07011c;
        public static final int error_code_request_signature_invalid = 0x7f07011d;
        public static final int error_code_user_cancelled = 0x7f070032;
        public static final int error_code_user_not_signed_up = 0x7f07011e;
    }
}
