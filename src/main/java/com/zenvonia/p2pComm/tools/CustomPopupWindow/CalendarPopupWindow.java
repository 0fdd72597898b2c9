/*
 * A PopupWindow that runs in one of three modes chosen at construction. Modes 1 and 2 inflate a
 * list layout and pass row taps to itemListener. Mode 3 inflates a full-screen calendar and
 * reports the selected date through dateClickListener when the close image is tapped. In calendar
 * mode, CalendarView callbacks keep curYear/curMonth/curDay (the selected date) and
 * shownYear/shownMonth (the visible month) current, and setSchemeMap marks days of the visible
 * month. Status-bar styling runs once while the calendar is built, and showAt chooses centred,
 * drop-down or computed placement.
 */
package com.zenvonia.p2pComm.tools.CustomPopupWindow;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonia.BaseESNApp.CamAPCnntTipActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarDate;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarLayout;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarView;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.ScreenUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarPopupWindow extends PopupWindow implements View.OnClickListener
        , android.widget.AdapterView.OnItemClickListener
        , CalendarView.OnDateSelectedListener, CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener {
    /**
     * 列表选项选择监听
     */
    public interface OnPopupItemListener {
        /**
         * Called after the popup has been dismissed; mode is 1 or 2 and position is the tapped
         * adapter row.
         */
        void onItemSelected(int mode, int position);
    }
    public interface OnDateClickListener {
        /**
         * Receives the clicked view, which is the close image, and the most recently selected
         * date, or today if none was selected.
         */
        void onDateClick(View view, int curYear, int curMonth, int curDay);
    }
    private View contentView;
    public RelativeLayout rootLayout;
    public CustomWidthSelfAdaptedListView listView;// listView
    public OnPopupItemListener itemListener;// 菜单Item监听
    private OnDateClickListener dateClickListener;
    public DatePicker datePicker = null;
    private int type = 0;
    /**
     * Stays 0 with the one-argument constructor, which inflates no content. Otherwise it is 1 for
     * the live list, 2 for the wifi list or 3 for the calendar, and it decides sizing, the adapter
     * cast and click routing.
     */
    private int mode = 0;
    CamLiveActivity.PopupMenuAdapter liveAdapter = null;
    CamAPCnntTipActivity.WifiListAdapter tipAdapter = null;
    private final int[] location = new int[2];
    /**
     * Read once at construction; calcPosition compares the anchor's position against screenHeight
     * to choose between showing above and showing below.
     */
    public int screenWidth;
    private int screenHeight;
    private Rect rect = new Rect();
    public CalendarView calendarView;
    private CalendarLayout calendarLayout;
    private TextView monthDayText;
    private TextView currentDayText;
    public static ImageView imgPrevMonth = null, imgNextMonth = null;
    public ImageView imgClose;
    private DateTimeTools dateTimeTools;
    /**
     * cur* starts at the calendar's today and follows taps; shown* tracks the month on display and
     * is the month that scheme markers are built for.
     */
    private int curYear, curMonth, curDay, shownYear, shownMonth;
    /**
     * Static, so one switch covers every instance; when true, tapping a marked day forwards that
     * date to the live activity.
     */
    public static boolean enableScheme = false;
    /**
     * Keyed by day of month; each value carries its flag bits in the upper 16 bits (see
     * buildSchemeDates).
     */
    private Map<Integer, Integer> schemeMap;
    /**
     * A background drawable is set because, on older platform versions, PopupWindow only dismisses
     * on an outside touch when it has one.
     */
    public  CalendarPopupWindow(Activity context) {
        super(context);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        activity = context;
        screenWidth = ScreenUtil.getScreenWidth(activity);
        screenHeight = ScreenUtil.getScreenHeight(activity);
        int color = 0x30000000;    //半透明黑色
        ColorDrawable colorDrawable = new ColorDrawable(color);
        this.setBackgroundDrawable(new BitmapDrawable());
    }
    /**
     * mode is stored before initContentView runs because the sizing check at the end of
     * initContentView reads the field, not the parameter.
     */
    public  CalendarPopupWindow(Activity context, int mode) {
        this(context);
        this.mode = mode;
        initContentView(mode);
    }
    /**
     * Call only in mode 1 or 2, where listView exists. The adapter must be the concrete class that
     * matches the mode, or the cast throws ClassCastException.
     */
    public void setAdapter(BaseAdapter adapter) {
        if(mode ==1)
        {
            liveAdapter = (CamLiveActivity.PopupMenuAdapter) adapter;
            listView.setAdapter(liveAdapter);
        }
        else if(mode ==2)
        {
            tipAdapter = (CamAPCnntTipActivity.WifiListAdapter) adapter;
            listView.setAdapter(tipAdapter);
        }
        // Row taps come back to onItemClick on this popup.
        listView.setOnItemClickListener(this);
    }
    Activity activity;
    //init Content view from XML file
    private void initContentView(int mode) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (mode) {
            case 1://LiveActivity
                contentView = inflater.inflate(R.layout.lay_popwin_list, null);
                setContentView(contentView);
                listView = (CustomWidthSelfAdaptedListView) contentView.findViewById(R.id.listview);
                break;
            case 2://APConnectTipActivity - wifi list
                contentView = inflater.inflate(R.layout.lay_popwin_wifilist, null);
                setContentView(contentView);
                listView = (CustomWidthSelfAdaptedListView) contentView.findViewById(R.id.listview);
                break;
            case 3://Calendar class
                contentView = inflater.inflate(R.layout.lay_custom_calendarview, null);
                setContentView(contentView);
                // Created before initCalendar because initCalendar formats the header text with
                // it.
                dateTimeTools = new DateTimeTools(activity);
                initCalendar(mode);
                break;
            default:
                break;
        }
        //根据mode设定弹窗大小
        if(this.mode ==3)
        {
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else {
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Wires the close image and the three calendar listeners, then seeds both the selected date
     * and the shown month from the calendar's today.
     */
    private void initCalendar(int mode)
    {
        if (mode == 3) {
            // Changes the host activity's window, not the popup's, and runs before any view
            // lookup.
            applyStatusBarStyle();
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.layRootPopwin);

            imgClose = (ImageView)contentView.findViewById(R.id.imgClose);
            imgClose.setOnClickListener(this);
            calendarLayout = (CalendarLayout) contentView.findViewById(R.id.calendarLayout);
            monthDayText = (TextView) contentView.findViewById(R.id.tv_month_day);

            calendarView = (CalendarView) contentView.findViewById(R.id.calendarView);
            calendarView.setOnDateSelectedListener(this);
            calendarView.setOnYearChangeListener(this);
            calendarView.setOnMonthChangeListener(this);

            curYear = calendarView.getCurYear();
            curMonth = calendarView.getCurMonth();
            curDay = calendarView.getCurDay();
            shownYear = curYear;
            shownMonth = curMonth;

            currentDayText = (TextView) contentView.findViewById(R.id.tv_current_day);
            currentDayText.setText(String.valueOf(calendarView.getCurDay()));
            monthDayText.setText(dateTimeTools.formatMonthDay(DateTimeTools.buildDate(curYear, curMonth, curDay)));

            // Both branches open the year picker at curYear. Only when the layout is expanded is
            // the header switched to show the bare year.
            monthDayText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!calendarLayout.isExpanded()) {
                        calendarView.showYearSelectLayout(curYear);
                    } else {
                        calendarView.showYearSelectLayout(curYear);
                        monthDayText.setText(String.valueOf(curYear));
                    }
                }
            });

            contentView.findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendarView.scrollToCurrent();
                }
            });
        }
    }
    @Override
    public void onDateSelected(CalendarDate calendar, boolean isClick) {
        monthDayText.setText(dateTimeTools.formatMonthDay(DateTimeTools.buildDate(calendar.getYear(), calendar.getMonth(), calendar.getDay())));
        curYear = calendar.getYear();
        curMonth = calendar.getMonth();
        curDay = calendar.getDay();
        CamLiveActivity activity = CamLiveActivity.getInstance();
        if (activity != null && enableScheme) {
            Date date = DateTimeTools.buildDateTime(curYear, curMonth, curDay, 0, 0, 0);
            List<CalendarDate> schemeList = calendarView.getSchemeDate();
            if (schemeList != null) {
                for (CalendarDate schemeDate : schemeList) {
                    Date dateTmp = DateTimeTools.buildDateTime(schemeDate.getYear(), schemeDate.getMonth(), schemeDate.getDay(), 0, 0, 0);
                    if ((date.equals(dateTmp))) {
                        activity.selectRecordDate(date);
                    }
                }
            }
        }
    }
    @Override
    public void onYearChange(int year) {

        monthDayText.setText(String.valueOf(year));
    }
    /**
     * Scans day numbers 1 through days, so schemeMap must be non-null whenever days is at least 1;
     * with days below 1 the calendar receives an empty list.
     */
    public void setSchemeMap(Map<Integer, Integer> schemeMap, int days) {
        this.schemeMap = schemeMap;
        buildSchemeDates(days);
    }
    @Override
    public void onMonthChange(int year, int month) {
        shownYear = year;
        shownMonth = month;
        CamLiveActivity activity = CamLiveActivity.getInstance();
        if (activity != null) {
            activity.onCalendarMonthChange(year, month);
        }
    }
    /**
     * Keys of schemeMap are day numbers. Every marker uses the month shown (onMonthChange).
     * A missing or negative entry leaves that day unmarked, and setSchemeDate receives the full
     * list.
     */
    private void buildSchemeDates(int days) {
        List<CalendarDate> schemeList = new ArrayList<>();
        int year = shownYear, month = shownMonth;
        for (int i = 1; i <= days; i++) {
            Integer daySchemeInteger = schemeMap.get(i);
            if (daySchemeInteger == null || daySchemeInteger < 0) {
                continue;
            }
            int daySchemeVal = daySchemeInteger.intValue();
            // Example: 0x00010000 gives scheme 1 and the first colour; 0x00030000 has both bits
            // and the first check wins; 0x0000FFFF gives scheme 0 and grey. Negative values were
            // skipped above, so the shift never sees a set sign bit.
            int scheme = (daySchemeVal >> 16);
            int color = 0;
            String text = "";
            if ((scheme & 0x01) > 0) {
                color = 0xFFFCC6C6;         //Red
            }
            else if ((scheme & 0x02) > 0) {
                color = 0xFFFFE8A0;
            }
            else {
                color = 0xFFE6E6E6;         //Grey
            }
            schemeList.add(createSchemeDate(year, month, i, color, text));
        }
        calendarView.setSchemeDate(schemeList);
    }
    /**
     * Builds one marker from the given fields; the calendar renders it with the given colour and
     * text.
     */
    private CalendarDate createSchemeDate(int year, int month, int day, int color, String text) {
        CalendarDate date = new CalendarDate();
        date.setYear(year);
        date.setMonth(month);
        date.setDay(day);
        date.setSchemeColor(color);
        date.setScheme(text);
        return date;
    }
    /**
     * Runs the styling for the detected mode. MIUI styling is applied only here, while the Flyme
     * and M branches repeat what detectStatusBarMode already applied during detection.
     */
    protected void applyStatusBarStyle() {

        int statusBarMode = detectStatusBarMode();

        if (statusBarMode == STATUS_BAR_MODE_MIUI) {
            setMiuiStatusBarDark();
        } else if (statusBarMode == STATUS_BAR_MODE_FLYME) {
            setMeizuStatusBarDark(activity.getWindow(), true);
        } else if (statusBarMode == STATUS_BAR_MODE_6) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            // LIGHT_STATUS_BAR asks for dark status-bar icons and LAYOUT_FULLSCREEN lets content
            // draw behind the bar. setSystemUiVisibility replaces every earlier flag rather than
            // adding to them.
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
        }
    }

    private static boolean isMiui = false;

    /**
     * Only acts below API 24, and reaches non-public LayoutParams fields through reflection. When
     * those fields are absent, the exception is caught and false is returned, which
     * detectStatusBarMode reads as "not Flyme".
     */
    public static boolean setMeizuStatusBarDark(Window window, boolean dark) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < 24) {
            if (window != null) {
                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                    darkFlag.setAccessible(true);
                    meizuFlags.setAccessible(true);
                    int bit = darkFlag.getInt(null);
                    int value = meizuFlags.getInt(lp);
                    // dark ORs the flag bit into the value; otherwise the bit is cleared and every
                    // other bit is kept.
                    if (dark) {
                        value |= bit;
                    } else {
                        value &= ~bit;
                    }
                    meizuFlags.setInt(lp, value);
                    // Editing lp has no effect on the window until it is passed back through
                    // setAttributes.
                    window.setAttributes(lp);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Has no effect unless isMiui is true. The same value is passed as flags and mask, so only that
     * bit is set.
     */
    private void setMiuiStatusBarDark() {
        if (isMiui) {
            Window window = activity.getWindow();
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlageField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlageField.invoke(activity.getWindow(), darkModeFlag, darkModeFlag);//状态栏黑色字体
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
    /**
     * Results of detectStatusBarMode; applyStatusBarStyle is the only method that compares against
     * them.
     */
    private static final int STATUS_BAR_MODE_UNKNOW = 0;
    private static final int STATUS_BAR_MODE_MIUI   = 1;
    private static final int STATUS_BAR_MODE_FLYME  = 2;
    private static final int STATUS_BAR_MODE_6      = 3;

    /**
     * Below KitKat this returns UNKNOW and changes nothing. The second and third checks apply
     * their style while detecting.
     */
    private int detectStatusBarMode() {
        int mode = STATUS_BAR_MODE_UNKNOW;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // check miui
            if (isMiui == true) {
                mode = STATUS_BAR_MODE_MIUI;
            } else if (setMeizuStatusBarDark(activity.getWindow(), true)) {
                return STATUS_BAR_MODE_FLYME;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                mode = STATUS_BAR_MODE_6;
            }
        }
        return mode;
    }
    /**
     * 显示方式
     */
    public void showAt(View v, int type) {
        if(type ==3)
        {
            this.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
        else if (type == 1) {
            this.showAsDropDown(v, 0, 10);
        } else {
            int[] location= calcPosition(v, this.contentView, type);
            this.showAtLocation(v, Gravity.TOP | Gravity.START, location[0], location[1]);
        }
    }
    /**
     * Measures with spec 0 (UNSPECIFIED) to get natural sizes before anything is laid out.
     * Example: screenHeight 1920, anchor top 1700, anchor height 100 and window height 300 leave
     * 120 px below, which is less than 300, so the popup goes above at y 1400, centred
     * horizontally.
     */
    private int[] calcPosition(View anchorView, View contentView, int mode) {
        int[] ret = new int[2];

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        anchorView.measure(0, 0);
        int anchorHeight = anchorView.getMeasuredHeight();
        int anchorWidth = anchorView.getMeasuredWidth();

        contentView.measure(0, 0);
        int windowWidth = contentView.getMeasuredWidth();
        int windowHeight = contentView.getMeasuredHeight();

        boolean isNeedShowUp = (screenHeight - location[1] - anchorHeight < windowHeight);
        if (isNeedShowUp) {
            this.setAnimationStyle(R.style.AnimationUpPopup);
            ret[0] = (int) ((screenWidth * 0.5) - (windowWidth * 0.5));
            ret[1] = location[1] - windowHeight;
        } else {
            this.setAnimationStyle(R.style.AnimationDownPopup);
            if(mode ==3)
            {
                // Example for mode 3 below the anchor: screenWidth 1080 and windowWidth 500 give x
                // = 540 - 100 = 440, with y 10 px under the anchor.
                ret[0] = (int) ((screenWidth * 0.5) - (windowWidth * 0.2));
                ret[1] = location[1]+ anchorHeight+10;
            }
            else {
                ret[0] = location[0];
                ret[1] = location[1] + anchorHeight;
            }
        }
        return ret;
    }
    /**
     * 设置关闭按钮点击监听
     */
    public void setDateClickListener(OnDateClickListener listener) {
        this.dateClickListener = listener;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(mode ==1 || mode==2)
        {
            if (itemListener != null) {
                dismiss();
                itemListener.onItemSelected(mode, position);
            }
        }else {
            dismiss();
        }
    }
    @Override
    public void onClick(View view) {
        if(mode==3)
        {
            if(dateClickListener!=null)
            {
                dateClickListener.onDateClick(view, curYear, curMonth, curDay);
            }
        }

    }




}
