package base;

import android.app.Activity;

/**
 * 各页面的共同父类：对话框监听器按 HostActivity 接收宿主页面。
 */
public class HostActivity extends Activity {
}
