package U;

import A.k_2;

import android.view.View;

import java.nio.ByteBuffer;

public class c_2 {
    public int a;
    public int b;
    public int c;
    public Object d;

    public c_2() {
        // 首次使用时创建共享的 k_2 实例
        if (k_2.a == null) {
            k_2.a = new k_2();
        }
    }

    // 从 b 起按偏移读取 short，偏移不小于 c 时返回 0
    public int a(int i) {
        // getShort(int) is an absolute read, so the buffer's position does not move.
        return i < c ? (int) ((ByteBuffer) d).getShort(b + i) : 0;
    }

    // 把 View 移到目标位置：纵向偏移 c（相对 a），横向回到 b
    public void b() {
        View view = (View) d;
        // Example: with a = 10, c = 5 and the top at 20, offsetY = 5 − 10 = −5. The top ends at
        // 15, which is a + c.
        int offsetY = c - (view.getTop() - a);
        view.offsetTopAndBottom(offsetY);
        view.offsetLeftAndRight(0 - (view.getLeft() - b));
    }

    public c_2(int i) {}
}
