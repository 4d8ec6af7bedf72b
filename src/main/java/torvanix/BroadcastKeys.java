package torvanix;

public final class BroadcastKeys {

    public AmapBroadcastReceiver receiver;
    /**
     * Only extras named here reach the JSON, including KEY_TYPE itself.
     */
    public static final String[] KEY_NAMES = new String[]{"KEY_TYPE", "EXTRA_STATE", "ICON", "TYPE", "SEG_REMAIN_DIS", "ROUTE_REMAIN_DIS", "CUR_ROAD_NAME", "NEXT_ROAD_NAME", "LIMITED_SPEED", "CAMERA_SPEED", "CAMERA_TYPE", "CAMERA_DIST", "ROUNG_ABOUT_NUM", "ROUTE_REMAIN_TIME", "EXTRA_DRIVE_WAY", "SEARCH_RESULT_CODE", "EXTRA_RESULT"};

}
