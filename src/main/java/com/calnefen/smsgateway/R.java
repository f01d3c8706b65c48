package com.calnefen.smsgateway;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int bg_dark = 2131034147;
        public static int black = 2131034148;
        public static int ic_launcher_background = 2131034211;
        public static int purple_200 = 2131034873;
        public static int purple_500 = 2131034874;
        public static int purple_700 = 2131034875;
        public static int teal_200 = 2131034888;
        public static int teal_700 = 2131034889;
        public static int white = 2131034892;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_primary = 2131165305;
        public static int bg_btn_resend = 2131165306;
        public static int bg_btn_test = 2131165307;
        public static int bg_cash_icon = 2131165308;
        public static int bg_chip_selected = 2131165309;
        public static int bg_chip_unselected = 2131165310;
        public static int bg_dark_card = 2131165311;
        public static int bg_input_field = 2131165312;
        public static int bg_logo_container = 2131165313;
        public static int bg_om_icon = 2131165314;
        public static int bg_pill_status = 2131165315;
        public static int ic_launcher_foreground = 2131165339;
        public static int logo_yelema = 2131165348;

        private drawable() {}
    }

    public static final class id {
        public static int badgeOm = 2131230807;
        public static int btnActivate = 2131230819;
        public static int btnBack = 2131230820;
        public static int btnCopyAdminLink = 2131230821;
        public static int btnCopyVendorLink = 2131230822;
        public static int btnFilterDatePicker = 2131230823;
        public static int btnFilterToday = 2131230824;
        public static int btnFilterYesterday = 2131230825;
        public static int btnFixBatteryOpt = 2131230826;
        public static int btnForgotCode = 2131230827;
        public static int btnOpenSettings = 2131230828;
        public static int btnPowerSetup = 2131230829;
        public static int btnRefresh = 2131230830;
        public static int btnRegister = 2131230831;
        public static int btnReloadStock = 2131230832;
        public static int btnResendSms = 2131230833;
        public static int btnResetActivation = 2131230834;
        public static int btnResetLocalStock = 2131230835;
        public static int btnSaveSettings = 2131230836;
        public static int btnShareLinks = 2131230837;
        public static int btnSyncLocalStock = 2131230838;
        public static int btnTabActivate = 2131230839;
        public static int btnTabRegister = 2131230840;
        public static int btnTestCloud = 2131230841;
        public static int cardBattery = 2131230846;
        public static int cardCloud = 2131230847;
        public static int cardLocalStock = 2131230848;
        public static int cbSamePhone = 2131230850;
        public static int etCode = 2131230927;
        public static int etNewAdminPin = 2131230928;
        public static int etNewOmNumber = 2131230929;
        public static int etNewOwnerName = 2131230930;
        public static int etNewOwnerPhone = 2131230931;
        public static int etNewZoneName = 2131230932;
        public static int etOmNumber = 2131230933;
        public static int etOwnerAlertPhone = 2131230934;
        public static int etPhone = 2131230935;
        public static int etSmsTemplate = 2131230936;
        public static int etZoneCode = 2131230937;
        public static int layoutActivateForm = 2131230991;
        public static int layoutOwnerPhoneGroup = 2131230992;
        public static int layoutRegisterForm = 2131230993;
        public static int llBatteryWarning = 2131231002;
        public static int llLocalStockList = 2131231003;
        public static int llLowStockWarning = 2131231004;
        public static int llSalesContainer = 2131231005;
        public static int switchAutoBoot = 2131231193;
        public static int switchEnabled = 2131231194;
        public static int switchKeepAwake = 2131231195;
        public static int tvActivationStatus = 2131231242;
        public static int tvAmount = 2131231243;
        public static int tvAppVersion = 2131231244;
        public static int tvBatteryLevel = 2131231245;
        public static int tvBatteryStatus = 2131231246;
        public static int tvCloudLatency = 2131231247;
        public static int tvCloudStatus = 2131231248;
        public static int tvCustomerPhone = 2131231249;
        public static int tvEmptyLocalStock = 2131231250;
        public static int tvEmptySales = 2131231251;
        public static int tvLocalStockSubtitle = 2131231252;
        public static int tvLowStockText = 2131231253;
        public static int tvSalesSummary = 2131231254;
        public static int tvSimOperator = 2131231255;
        public static int tvSimStatus = 2131231256;
        public static int tvSimTitle = 2131231257;
        public static int tvTestCloudResult = 2131231258;
        public static int tvTicketInfo = 2131231259;
        public static int tvTimeStatus = 2131231260;
        public static int tvZonePill = 2131231261;

        private id() {}
    }

    public static final class layout {
        public static int activity_activation = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int item_sale_om = 2131427377;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_SmsGateway = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
