/*
 * Shows the stored P2P cameras in a list and turns taps on them into actions. A tap checks the
 * camera's state and then opens live view, a password-correction dialog or a password-change
 * prompt; a long tap opens an action menu whose entries depend on command version and relay
 * support. Other callers post status, frame and UID events through the post methods, and
 * MessageHandler replays them on the thread that created it to redraw the list, save snapshots or
 * add cameras. selectedCam is shared state: the list listeners and onCamSelected set it, and the
 * dialog callbacks and openLiveView read it. The static instance is set at the end of onCreate and
 * cleared in onDestroy.
 */
package com.zenvonia.iMiniCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.BaseESNApp.CAmCfgSetAccPwdActivity;
import com.zenvonia.BaseESNApp.CamAddSelectAvtivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamDetailActivity;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives clicks from the header buttons, logo and title, and select, toggle and refresh
 * callbacks from CamListAdapter through its eventListener field.
 */
public class CamListActivity extends Activity implements View.OnClickListener,CamListAdapter.CamEventListener{
    private Toast toast = null;		//显示信息框

    /**
     * Bean that assignUid writes the UID into; addNewCamera replaces it with a fresh BeanCam on
     * every call.
     */
    private BeanCam cam = null;		//选定的请求摄像机

    private ImageButton addButton = null;		//添加摄像机按钮
    private ImageButton sehButton = null;		//摄像机搜索按钮
    private ImageButton win4Button = null;		//4分屏显示按钮
    private ImageView logoView = null;
    private TextView titleView = null;
    private CamListAdapter adapter;				//设备列表对象
    private ListView listView = null;			//设备列表视图
    /**
     * Set by item click, long click and onCamSelected; menu entry 1 clears it after deleting the
     * camera.
     */
    private P2PCam selectedCam = null;				//当前选择的设备

    private MessageHandler handler;				//消息处理者
    /**
     * The item-click dialogs use this as their Context; getInstance returns null before onCreate
     * finishes and after onDestroy.
     */
    private static CamListActivity instance = null;
    public static  CamListActivity getInstance(){return instance;}

    private com.zenvonia.p2pComm.P2PCamManager	camManager;

    /**
     * The logo counter has no time window, while the title counter restarts when more than 3000 ms
     * pass since lastTitleClickTime.
     */
    private int logoClickCount = 0;
    private int titleClickCount = 0;
    private long lastTitleClickTime = 0 ;
    //检查UID格式是否有效
    private boolean isValidUid(String strUid) {
        // Accepts two shapes. Longer than 25 characters: split on "-" into at least three parts,
        // the first longer than 3, the second exactly 12 and the third exactly 6, e.g.
        // "ABCDEFG-123456789012-ABCDEF" (27 chars). Exactly 15 characters: split on "_" into at
        // least three parts whose first is "ZGCS", e.g. "ZGCS_1234_56789". Any other length is
        // rejected; strUid must not be null because length() is called first. The do/while(false)
        // lets each break jump straight to the return.
        boolean ret=false;
        do {
            if (strUid.length()>25){
                String[] arUid = strUid.split("-");
                if (null==arUid || arUid.length<3)
                    break;
                if (arUid[0].length()<=3
                        || arUid[1].length()!=12
                        || arUid[2].length()!=6)
                    break;
                ret=true;

            }else if (strUid.length()==15){
                //ZGCS_
                String[] arUid = strUid.split("_");
                if (null==arUid || arUid.length<3)
                    break;
                if (arUid[0].length()<=3
                        ||!arUid[0].equals("ZGCS"))
                    break;
                ret=true;
            }

        } while (false) ;
        return  ret;
    }

    /**
     * 将新的UID赋予待更换的摄像机
     * @param strUid 新摄像机设备UID
     * @return 更换成功返回true
     */
    private boolean assignUid(String strUid) {
        // Needs cam and camManager set. It rejects malformed UIDs and UIDs the manager reports as
        // existing, passing the camera's own ID along with the UID. Only then is the UID written
        // into cam.
        boolean ret = false;
        do {
            if (!isValidUid(strUid))
                break ;

            if (camManager.isUidExists(strUid, cam.getID()))
                break;
            cam.setUID(strUid);
            ret = true;
        } while (false) ;
        return ret;
    }

    private Lock lock = new ReentrantLock();
    //传递摄像机状态消息
    public void postCamStatus(int nCamIndex, int nStat) {
        // what=1 makes MessageHandler redraw the whole list; arg1 and arg2 are not read in that
        // case.
        Message msg;
        msg = Message.obtain();
        msg.what = 1;
        msg.obj = null;
        msg.arg1 = nCamIndex ;
        msg.arg2 = nStat;
        handler.sendMessage(msg);
    }
    //传递接收到的设备视频帧
    public void postFrameData(int nCamIndex, int nFrmType, byte[] arData) {
        // what=2 routes to saveSnapshot, which reads arg1 as the camera index and obj as the image
        // bytes.
        Message msg;
        msg = Message.obtain();
        msg.what = 2;
        msg.obj = arData;
        msg.arg1 = nCamIndex;
        msg.arg2 = nFrmType;
        handler.sendMessage(msg);
    }
    /**
     * Shares what=1 with postCamStatus, so it is also a full list redraw; a delay of 0 sends at
     * once, any other value delays by that many milliseconds.
     */
    public void postCamUpdate(int nDelayMs, P2PCam cam) {
        Message msg;
        msg = Message.obtain();
        msg.what = 1;
        msg.obj = cam;
        if (0 == nDelayMs)
            handler.sendMessage(msg);
        else
            handler.sendMessageDelayed(msg, nDelayMs);
    }
    //保存摄像机传来的视频帧
    public void saveSnapshot(Message msg) {


        // Runs on the handler thread. It returns quietly when there is no SD card or when the
        // manager has no camera at that index. Otherwise it writes the bytes to a file named from
        // the camera's UID, stores that path on the camera and redraws the list.
        P2PCam cam;
        if (!storage.isSDCardExist())
            return ;
        cam = com.zenvonia.p2pComm.P2PCamManager.getInstance().getCam(msg.arg1);
        if (null==cam)
            return;
        String strFile=storage.getSnapshotFileName(cam.getUID());
        // msg.obj must be a byte[], or this cast throws.
        byte[] buffer=(byte[]) msg.obj;
        storage.saveImageFile(strFile,buffer,buffer.length,null,true,cam.getUID());
        cam.setSnapshotPath(strFile);
        adapter.notifyDataSetChanged();

    }





    /**
     * camManager is assigned only here, so assignUid depends on this lazy fetch. If the UID is
     * malformed or already taken, the method returns with no toast and nothing is saved.
     */
    public  void addNewCamera(String uid){
        if (null == camManager)
            camManager = com.zenvonia.p2pComm.P2PCamManager.getInstance();

        cam = new BeanCam();
        if (!assignUid(uid))			//将新的UID赋予摄像机
            return ;
        camManager.saveCam(cam);		//添加摄像机

        adapter.notifyDataSetChanged();			//列表页面重新显示
        String strInfo = getString(R.string.str_NewDeviceAdded) + uid;
        showToast(strInfo);
    }
    //UID接收后调用
    public void postUidReceived(String uid, int nCamIndex, int bLan) {

        // Only valid UIDs with a nonzero LAN flag are passed on. The camera is added
        // from the handler, on the thread that created it in onCreate.
        if (bLan != 0 && isValidUid(uid)) {
            Message msg;
            msg = Message.obtain();
            msg.what = 3;
            msg.obj = uid;
            handler.sendMessage(msg);
        }
    }
    /**
     * 列表中的摄像机被选中后，显示操作菜单
     */
    @Override
    public boolean onCamSelected(P2PCam cam) {
        // Records the selection before showCamMenu reads it; returns false like the other adapter
        // callbacks.
        selectedCam=cam;
        showCamMenu();


        return  false;
    }
    public void requestRefresh() {
        postCamUpdate(0, null);
    }
    /**
     * Keeps one Toast and updates its text, so rapid messages replace each other instead of
     * queueing separate toasts.
     */
    void showToast(String text)
    {
        if(toast==null){
            toast = Toast.makeText(this, text,Toast.LENGTH_SHORT);
        }else{
            toast.setText(text);
        }
        toast.show();
    }
    @Override
    public boolean onCamToggled(P2PCam cam) {
        // Every path returns false; a null camera is ignored like an offline one.
        boolean changed=false;
        do {
            if(cam==null){
                break;
            }
            // Only online cameras can be toggled. The list redraws only when setSwitchOn reports a
            // change.
            if(cam.isOnline()==false){
                break;
            }
            changed = cam.setSwitchOn(!cam.isSwitchOn());
        }while(false);
        if(changed){
            adapter.notifyDataSetChanged();
        }
        return  false;
    }
    /**
     * Sends the bean and its current password as extras. selectedCam must be non-null; the only
     * caller is the dialog that showPwdChangeDialog builds after checking it.
     */
    void openPwdSettings(){
        Intent intent = new Intent(this, CAmCfgSetAccPwdActivity.class);
        intent.putExtra("cam",selectedCam.beanCam);
        intent.putExtra("curr_pwd",selectedCam.beanCam.getPwd());
        startActivity(intent);
    }


    @Override
    public boolean onCamRefresh(P2PCam cam) {
        // A null camera is ignored. Otherwise the camera refreshes its status and the list redraws
        // at once, whether or not anything changed.
        do{
            if(cam==null)break;
            cam.updateStatus();
            adapter.notifyDataSetChanged();
        }while (false);
        return  false;
    }
    /**
     * Titled with the camera name. "Skip" continues to live view and "Change" opens password
     * settings; nothing is shown when no camera is selected.
     */
    void showPwdChangeDialog(){
        do {
            if(selectedCam==null)
                break;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.str_ChangedPwdTips));
            builder.setTitle(selectedCam.getName());
            builder.setPositiveButton(getString(R.string.str_Skip),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLiveView();
                        }
                    });
            builder.setNegativeButton(getString(R.string.str_Change),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPwdSettings();
                        }
                    });
            builder.create().show();
        }while (false);

    }
    /**
     * Needs a non-null selectedCam. Checks run in order: no-video devices fall back to the menu; a
     * device with no received data gets a timeout toast and a reconnect; prepareMedia runs before
     * requestMedia; a refused request shows an error and reconnects. Each failure stops the method
     * without opening live view.
     */
    void openLiveView(){

        do {
            if(selectedCam.isNoVideoDevice()){
                showCamMenu();
                break;
            }
            if(selectedCam.getDataRecvCount()<1&&selectedCam.getDataRecvCount()<1){
                showToast(getResources().getString(R.string.stralm_network_timeout));
                selectedCam.reconnect();
                break;
            }
            selectedCam.prepareMedia();
            if(selectedCam.requestMedia(true,false)==false){
                showToast(getResources().getString(R.string.stralm_RequMediaErr));
                selectedCam.reconnect();
                break;
            }//else呼叫成功
            // Marked as started before launch. Request code 1 lets onActivityResult call
            // setLiveVideo(false) when live view returns.
            selectedCam.beginMonitor();
            Intent intent = new Intent(this, CamLiveActivity.class);
            intent.putExtra("cam",selectedCam.getCamBean());
            startActivityForResult(intent, 1);
        }while (false);
    }
    /**
     * onCreate builds the adapter before calling this; setAdapter and the eventListener assignment
     * below both need it.
     */
    void initViews()
    {
        do{
            addButton = (ImageButton) findViewById(R.id.btnAdd);
            sehButton = (ImageButton) findViewById(R.id.btnSeh);
            win4Button = (ImageButton) findViewById(R.id.btnWin4);

            listView = (ListView) findViewById(R.id.lstFun);
            logoView = (ImageView)findViewById(R.id.imgLogo);
            titleView = (TextView)findViewById(R.id.lbTitle);
            addButton.setOnClickListener(this);
            sehButton.setOnClickListener(this);
            win4Button.setOnClickListener(this);
            logoView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            listView.setAdapter(adapter);
            adapter.eventListener = this;

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    do{
                        // An offline camera gets the password dialog if its status text is the
                        // password-error string, otherwise its status as a toast. An online camera
                        // with no command received gets a timeout and a reconnect. A password
                        // equal to the literal below gets the change prompt; anything else goes to
                        // live view.
                        selectedCam = (P2PCam)adapter.getItem(position);
                        if(selectedCam==null)break;
                        if(selectedCam.isOnline()==false){
                            // The password error is found by comparing the displayed status text
                            // with the localized resource string, so getStatusText must return
                            // exactly that string.
                            if(getString(R.string.stralm_PwdError).equals(selectedCam.getStatusText())){
                                LayoutInflater factory = LayoutInflater.from(instance);
                                final View textEntryView = factory.inflate(R.layout.dialog_pwd_correct, null);
                                textEntryView.findFocus();

                                final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                builder.setCancelable(true);
                                builder.setTitle(getString(R.string.str_pwd_correct));
                                builder.setView(textEntryView);
                                final EditText pwdEdt = (EditText)textEntryView.findViewById(R.id.etPwd);
                                builder.setPositiveButton(
                                        getString(R.string.str_OK),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK stores the typed text on the bean and persists
                                                // it through the manager; no reconnect is started
                                                // here.
                                                selectedCam.beanCam.setPwd(pwdEdt.getText().toString());
                                                P2PCamManager.getInstance().saveCam(selectedCam.beanCam);
                                            }
                                        });
                                builder.setNegativeButton(
                                        getString(R.string.str_Cancel),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                // Reads AlertDialog's private mAlert and its mTitleView by
                                // reflection to set the title to size 18 and allow it to wrap. It
                                // runs after show(); a missing field or refused access is caught
                                // and printed, and the dialog keeps its default title.
                                try {
                                    Field field = AlertDialog.class
                                            .getDeclaredField("mAlert");
                                    field.setAccessible(true);
                                    //   获得mAlert变量的值
                                    Object obj = field.get(dialog);
                                    field = obj.getClass()
                                            .getDeclaredField("mTitleView");
                                    field.setAccessible(true);
                                    TextView txt = (TextView) field.get(obj);
                                    txt.setTextSize(18);
                                    txt.setSingleLine(false);
                                } catch(NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch(IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch(IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                showToast(selectedCam.getStatusText());
                            }
                            break;
                        }
                        // An online camera that has received no command data yet is handled like a
                        // network timeout.
                        if(selectedCam.getCmdRecvCount()<1){
                            showToast(getResources().getString(R.string.stralm_network_timeout));
                            selectedCam.reconnect();
                            break;
                        }
                        String pwd = selectedCam.beanCam.getPwd();
                        // compareTo returning 0 means the strings are equal; a null password would
                        // throw here.
                        if(pwd.compareTo("8888")==0){
                            showPwdChangeDialog();break;
                        }
                        openLiveView();

                    }while (false);

                }
            });

            // Registered after the item-click listener; the long-click handler returns true, so a
            // long press does not also fire an item click.
            setupLongClick();

        }while(false);
    }
    //搜索按钮点选后搜索局域网中的无线Wifi摄像机
    public void openSehWnd()
    {
        // Request code 2 makes onActivityResult redraw the list when the search screen returns.
        Intent intent = new Intent(this, CamSehActivity.class);


        startActivityForResult(intent, 2);
    }
    /**
     * Menu size follows the device. A command version below 2 gives 3 entries: edit, delete,
     * reconnect. Higher versions add "advanced", plus a fifth relay entry when devStatus reports
     * relay support. The relay label offers the opposite of the current state. Example: version 2
     * with relay support and the relay on gives 5 entries, the last reading Relay Off. nShow is
     * always the array length minus one.
     */
    void showCamMenu(){
        do {
            if(selectedCam==null)
                break;
            int nShow = 2;
            String str[] ;
            if (selectedCam.getCmdVersion() < 2) {
                nShow = 2;
                str = new String[3];
            } else {

                if(!selectedCam.devStatus.SupportRelay())
                {
                    nShow = 3;
                    str = new String[4];
                }else{
                    nShow = 4;
                    str = new String[5];
                }
            }

            str[0] = getResources().getString(R.string.str_EditCamera);
            str[1] = getResources().getString(R.string.str_DelCamera);
            str[2] = getResources().getString(R.string.str_ReCnnt);
            if (2 != nShow) {
                str[3] = getResources().getString(R.string.str_advance);
                if(nShow > 3 ){

                    str[4] = selectedCam.devStatus.isRelayON()?
                            getResources().getString(R.string.str_RelayOff) :
                            getResources().getString(R.string.str_RelayOn);
                }
            }

            // Records how many entries the last built menu had.
            optionCount = str.length ;
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(selectedCam.getName());
            dlg.setItems(str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    do{
                        if(selectedCam==null)break;
                        Intent intent = null;
                        // which is the index into str. 0 edits through CamDetailActivity (request
                        // code 0), 1 deletes, 2 reconnects, 3 opens advanced config and 4 switches
                        // the relay.
                        switch (which) {
                            case 0:
                                intent = new Intent(CamListActivity.this, CamDetailActivity.class);
                                intent.putExtra("cam", selectedCam.getCamBean());
                                startActivityForResult(intent, 0);
                                break;
                            case 1:
                                // The selection is cleared after the delete so later callbacks and
                                // menus skip the removed camera.
                                P2PCamManager.getInstance().deleteCam(selectedCam);
                                selectedCam = null;
                                adapter.notifyDataSetChanged();
                                break;
                            case 2:
                                selectedCam.reconnect();
                                break;
                            case 3:
                                // Online state and version are checked again here, when the entry
                                // is tapped, not only when the menu was built.
                                if(!selectedCam.isOnline()){
                                    showToast(getResources().getString(R.string.stralm_CameraOffLine));
                                    break;
                                }
                                if (selectedCam.getCmdVersion()<2){
                                    showToast(getResources().getString(R.string.str_camNotSupport));
                                    break;
                                }
                                openConfig();
                                break;
                            case 4:
                                // Sends 0 when the relay reads on and 1 when it reads off, the
                                // opposite of the current state.
                                selectedCam.setRelay(selectedCam.devStatus.isRelayON() ? 0 : 1);
                                break;
                        }
                    }while (false);
                }
            });
            // Cancel only closes the menu.
            dlg.setNegativeButton(getResources().getString(R.string.str_Cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dlg.show();
        }while(false);

    }
    void setupLongClick()
    {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                selectedCam = (P2PCam)adapter.getItem(position);
                //menu list


                showCamMenu();

                return true;
            }
        });
    }
    /**
     * Passes the selected camera's bean to the configuration screen; selectedCam must be set.
     * openConfig simply delegates here.
     */
    void openConfigFun(){
        Intent intent = new Intent(this, CamConfigFunActivity.class);
        intent.putExtra("cam", selectedCam.getCamBean());
        startActivity(intent);
    }
    public void openConfig(){
        openConfigFun();
    }
    public void refreshList(){
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (0 == reqCode && RESULT_OK == resultCode) {	//摄像机参数修改后的返回
            BeanCam cam = (BeanCam)data.getSerializableExtra("cam");
            if (null == cam)
                return ;
            adapter.notifyDataSetChanged();
        }
        if(1 == reqCode){
            if(selectedCam!=null){
                
                selectedCam.setLiveVideo(false);
            }
        }
        if (2 == reqCode) {//摄像机物理搜索界面返回

            adapter.notifyDataSetChanged();
        }
        if (3 == reqCode) {//4分屏界面返回

            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onClick(View view) {
        // Dispatches on view identity against the fields set in initViews.
        if (view==sehButton){
            openSehWnd();
        }else if (view==win4Button) {
            Intent intent = new Intent(this, CamShow4Activity.class);
            // The four-window screen gets an empty BeanCam and request code 3, so the list redraws
            // when it returns.
            intent.putExtra("cam", new BeanCam());
            startActivityForResult(intent, 3);
        }else if (view == addButton) {
            startActivity(new Intent(this, CamAddSelectAvtivity.class));
        }else if (view == logoView) {
            // The third logo tap flips the static P2PCam.showDebugInfo flag for all cameras,
            // redraws and resets the count. Taps may be any time apart.
            logoClickCount++;
            if (logoClickCount > 2) {
                P2PCam.showDebugInfo = !P2PCam.showDebugInfo;
                adapter.notifyDataSetChanged();
                logoClickCount = 0;
            }
        }else if (view == titleView) {
            // A gap over 3000 ms restarts the count at 1. Taps at 0, 1500 and 2800 ms give counts
            // 1, 2, 3 and the third toggles; taps at 0, 1500 and 5000 ms give 1, 2, 1 and nothing
            // happens.
            long mCurrentClickTime = System.currentTimeMillis() ;
            if((mCurrentClickTime-lastTitleClickTime)>3000)
            {
                titleClickCount=1;
            }else{
                titleClickCount++;
            }
            lastTitleClickTime=mCurrentClickTime;
            if (titleClickCount > 2) {
                // Flips the stored "h264dec_type" value: one ending in "S" becomes "H" with the
                // hardware toast, anything else becomes "S" with the software toast. The value is
                // saved and both counters reset.
                BeanSysCfg item=DBCamStore.getInstance().getSysCfg("h264dec_type");
                if(item.m_strValue.endsWith("S")){
                    showToast( getString(R.string.str_H264DecoderUserHardware));
                    item.m_strValue="H";
                }else{
                    showToast( getString(R.string.str_H264DecoderUserSoftware));
                    item.m_strValue="S";
                }
                DBCamStore.getInstance().saveSysCfg(item);
                titleClickCount = 0;
                lastTitleClickTime = 0;
            }
        }
    }
    private com.zenvonia.p2pComm.tools.SDCardTool storage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView for the no-title feature to
        // apply.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_list);

        // Handler() binds to the looper of the thread running onCreate, so posted messages run on
        // this activity's UI thread.
        handler = new MessageHandler(this);

        storage = new com.zenvonia.p2pComm.tools.SDCardTool(this);
        // A missing SD card only produces a warning here; saveSnapshot checks again before every
        // write.
        if(storage.isSDCardExist() == false){
            //不存在SD card
            Toast.makeText(getApplicationContext()
                    , getResources().getString(R.string.stralm_NoSDCard)
                    , Toast.LENGTH_LONG).
                    show();
        }

        // Created before initViews, which attaches it to the list and registers this activity as
        // its listener.
        adapter = new CamListAdapter(getApplicationContext(), this);
        initViews();

        // Published last, after the views and adapter are ready.
        instance = this;
        logoClickCount = 0;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is passed to MainActivity.handleBackKey and consumed when that activity exists;
        // otherwise the default back handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity activity = MainActivity.getInstance();
            if(activity != null){
                activity.handleBackKey();
                return true;
            }
            else{
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; once the reference is cleared, messages are dropped.
     */
    static class MessageHandler extends Handler {
        WeakReference<CamListActivity> activityRef;

        MessageHandler(CamListActivity activity) {
            activityRef = new WeakReference<CamListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CamListActivity activity = activityRef.get();
            if (activity == null)
                return;

            // what codes: 1 redraws the list, 2 saves a snapshot and 3 adds a camera from a
            // received UID; other codes are ignored.
            switch (msg.what) {
                case 1:
                    activity.adapter.notifyDataSetChanged();
                    break;
                case 2:

                    activity.saveSnapshot(msg);
                    break;
                case 3://UID接收

                    activity.addNewCamera((String) msg.obj);
                    break;
            }
        }
    }
    /**
     * Set by showCamMenu to the length of the entry array it shows.
     */
    int optionCount = 0;


}
