package com.belredor.tempo;

/** Aapt-generated symbol list. */
public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131034141;
    public static int brand = 2131034146;
    public static int brandDark = 2131034147;
    public static int brandMuted = 2131034148;
    public static int brandSoft = 2131034149;
    public static int danger = 2131034179;
    public static int dangerSoft = 2131034180;
    public static int destHapoli = 2131034219;
    public static int destHapoliSoft = 2131034220;
    public static int destZiro = 2131034221;
    public static int destZiroSoft = 2131034222;
    public static int ic_launcher_background = 2131034233;
    public static int info = 2131034234;
    public static int infoSoft = 2131034235;
    public static int navPill = 2131034887;
    public static int navPillMuted = 2131034888;
    public static int nav_item = 2131034889;
    public static int nav_item_pill = 2131034890;
    public static int neutralChip = 2131034891;
    public static int onBrand = 2131034894;
    public static int onBrandMuted = 2131034895;
    public static int onDark = 2131034896;
    public static int onDarkMuted = 2131034897;
    public static int outline = 2131034898;
    public static int routeLine = 2131034909;
    public static int scrim = 2131034910;
    public static int success = 2131034915;
    public static int successSoft = 2131034916;
    public static int surface = 2131034917;
    public static int surfaceVariant = 2131034918;
    public static int textPrimary = 2131034925;
    public static int textSecondary = 2131034926;
    public static int textTertiary = 2131034927;
    public static int warning = 2131034930;
    public static int warningSoft = 2131034931;

    private color() {}
  }

  public static final class drawable {
    public static int badge_background = 2131165305;
    public static int bg_nav_pill = 2131165306;
    public static int bg_pill = 2131165307;
    public static int bg_rounded_10 = 2131165308;
    public static int bg_rounded_14 = 2131165309;
    public static int ic_driver_hire = 2131165353;
    public static int ic_driver_passengers = 2131165354;
    public static int ic_launcher_foreground = 2131165356;
    public static int ic_nav_account = 2131165364;

    private drawable() {}
  }

  public static final class id {
    public static int accountContent = 2131230768;
    public static int bottomNav = 2131230817;
    public static int btnCallPassenger = 2131230827;
    public static int btnCancelActiveHire = 2131230828;
    public static int btnCompleteHire = 2131230829;
    public static int btnDialogAccept = 2131230830;
    public static int btnDialogDecline = 2131230831;
    public static int btnDriverHireHistory = 2131230832;
    public static int btnLogout = 2131230833;
    public static int btnSendOtp = 2131230834;
    public static int btnStatusDeparted = 2131230835;
    public static int btnStatusFilling = 2131230836;
    public static int btnStatusWaiting = 2131230837;
    public static int btnVerifyOtp = 2131230838;
    public static int cardHireDetails = 2131230843;
    public static int colDialogDist = 2131230862;
    public static int dividerUpdateAvailable = 2131230901;
    public static int driverStatusBar = 2131230910;
    public static int etOtp = 2131230925;
    public static int etPhone = 2131230926;
    public static int header = 2131230955;
    public static int hireToggleBar = 2131230959;
    public static int map = 2131230994;
    public static int nav_account = 2131231054;
    public static int nav_hire = 2131231055;
    public static int nav_passengers = 2131231056;
    public static int progressBar = 2131231110;
    public static int rowDataDeletion = 2131231123;
    public static int rowPrivacyPolicy = 2131231124;
    public static int rowReportProblem = 2131231125;
    public static int rowUpdateAvailable = 2131231126;
    public static int switchHireAvailable = 2131231190;
    public static int tilOtp = 2131231222;
    public static int tilPhone = 2131231223;
    public static int tvAccountPhone = 2131231240;
    public static int tvAppVersion = 2131231241;
    public static int tvDialogDest = 2131231242;
    public static int tvDialogDist = 2131231243;
    public static int tvDialogFare = 2131231244;
    public static int tvDialogPhone = 2131231245;
    public static int tvHapoliCount = 2131231246;
    public static int tvHireDestDisplay = 2131231247;
    public static int tvHireDriverFare = 2131231248;
    public static int tvHirePassengerPhone = 2131231249;
    public static int tvHirePickupCoords = 2131231250;
    public static int tvNeedMore = 2131231251;
    public static int tvNoActiveHire = 2131231252;
    public static int tvOldZiroCount = 2131231253;
    public static int tvPassengerCount = 2131231254;
    public static int tvStatus = 2131231255;
    public static int tvUpdateAvailable = 2131231256;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int activity_phone_auth = 2131427357;
    public static int dialog_hire_request = 2131427376;

    private layout() {}
  }

  public static final class menu {
    public static int driver_bottom_nav = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int hire_request = 2131755009;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820572;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820591;
    public static int default_web_client_id = 2131820611;
    public static int firebase_database_url = 2131820620;
    public static int gcm_defaultSenderId = 2131820621;
    public static int google_api_key = 2131820622;
    public static int google_app_id = 2131820623;
    public static int google_crash_reporting_api_key = 2131820624;
    public static int google_storage_bucket = 2131820625;
    public static int project_id = 2131820734;
    public static int title_auth = 2131820742;
    public static int title_header = 2131820743;

    private string() {}
  }

  public static final class style {
    public static int Divider = 2131886370;
    public static int NavIndicator = 2131886391;
    public static int NavIndicator_Pill = 2131886392;
    public static int Shape_Large = 2131886424;
    public static int Shape_Medium = 2131886425;
    public static int Shape_Small = 2131886426;
    public static int Text_Body = 2131886489;
    public static int Text_Display = 2131886490;
    public static int Text_Label = 2131886491;
    public static int Text_Metric = 2131886492;
    public static int Text_Row = 2131886493;
    public static int Text_Section = 2131886494;
    public static int Text_Title = 2131886495;
    public static int Text_Value = 2131886496;
    public static int Theme_ZiroDriver = 2131886719;
    public static int Widget_Ziro_Button = 2131887211;
    public static int Widget_Ziro_Button_Danger = 2131887212;
    public static int Widget_Ziro_Button_Outlined = 2131887213;
    public static int Widget_Ziro_Button_Primary = 2131887214;
    public static int Widget_Ziro_Button_Success = 2131887215;
    public static int Widget_Ziro_Button_Tonal = 2131887216;
    public static int Widget_Ziro_Card = 2131887217;
    public static int Widget_Ziro_Card_Sheet = 2131887218;
    public static int Widget_Ziro_Nav_Pill = 2131887219;
    public static int Widget_Ziro_Row = 2131887220;
    public static int Widget_Ziro_Segment = 2131887221;
    public static int Widget_Ziro_TextField = 2131887222;

    private style() {}
  }
}
