package com.drateria.sdk.integrations.fingerprint;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int drateria_assume_strong_biometrics_models = 2130903044;
        public static final int drateria_crypto_fingerprint_fallback_prefixes = 2130903045;
        public static final int drateria_hide_fingerprint_instantly_prefixes = 2130903046;

        private array() {
        }
    }

    public static final class color {
        public static final int drateria_fingerprint_default_color = 2131100455;
        public static final int drateria_fingerprint_error_color = 2131100456;
        public static final int drateria_text_default_color = 2131100462;

        private color() {
        }
    }

    public static final class dimen {
        public static final int drateria_fingerprint_icon_size = 2131165994;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int drateria_ic_fingerprint = 2131231059;

        private drawable() {
        }
    }

    public static final class id {
        public static final int fingerprint_description = 2131362053;
        public static final int fingerprint_error = 2131362054;
        public static final int fingerprint_icon = 2131362055;
        public static final int fingerprint_subtitle = 2131362056;

        private id() {
        }
    }

    public static final class layout {
        public static final int drateria_fingerprint_authentication_dialog = 2131558548;

        private layout() {
        }
    }

    public static final class string {
        public static final int drateria_biometric_prompt_default_message = 2131951959;
        public static final int drateria_biometric_prompt_default_negative_button_text = 2131951960;
        public static final int drateria_biometric_prompt_default_title = 2131951961;
        public static final int drateria_fingerprint_acquired_imager_dirty = 2131952093;
        public static final int drateria_fingerprint_acquired_insufficient = 2131952094;
        public static final int drateria_fingerprint_acquired_partial = 2131952095;
        public static final int drateria_fingerprint_acquired_too_fast = 2131952096;
        public static final int drateria_fingerprint_acquired_too_slow = 2131952097;
        public static final int drateria_fingerprint_error_canceled = 2131952098;
        public static final int drateria_fingerprint_error_hw_not_available = 2131952099;
        public static final int drateria_fingerprint_error_hw_not_present = 2131952100;
        public static final int drateria_fingerprint_error_lockout = 2131952101;
        public static final int drateria_fingerprint_error_no_fingerprints = 2131952102;
        public static final int drateria_fingerprint_error_no_space = 2131952103;
        public static final int drateria_fingerprint_error_timeout = 2131952104;
        public static final int drateria_fingerprint_error_unable_to_process = 2131952105;
        public static final int drateria_fingerprint_not_recognized = 2131952106;

        private string() {
        }
    }
}
