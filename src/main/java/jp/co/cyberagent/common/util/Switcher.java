/*
 * Holds one current object and notifies the registered listeners, in registration order, each time
 * doSwitch replaces it with a different one. A switch needs a non-null value that is not the same
 * reference as the current one. setSwitchedObject changes the current object without notifying
 * anyone. The listener list accepts the same listener more than once, and such a listener is then
 * called once per registration.
 */
package jp.co.cyberagent.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * オブジェクトの切り替えを実現するクラス
 * 
 * 
 */
public class Switcher {
    /**
     * オブジェクトリスナーインターフェース
     * 
     * 
     */
    public interface OnSwitchedListener {

        public void onSwitched(Object value);
    }

    // 切り替え対象
    private Object obj;

    // リスナーを格納するリスト
    private List<OnSwitchedListener> listeners;

    // コンストラクタ
    public Switcher() {
        obj = null;
        listeners = new ArrayList<OnSwitchedListener>();
    }

    // 切り替え対象のセット
    public void setSwitchedObject(Object switchee) {
        obj = switchee;
    }

    // 切り替えが可能であるかどうか
    // 基準：セット済みオブジェクトと違うかどうか
    public boolean isSwitchable(Object switchee) {
        boolean ret = false;

        // nullは受け付けない
        if (switchee == null) {
            ret = false;
        } else {
            // objがnullである(一度もオブジェクトセットされていない)ならtrue
            if (obj == null) {
                ret = true;
            } else {
                // セットされている → 違うならtrue
                if (obj != switchee) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public void doSwitch(Object switchee) {
        if (isSwitchable(switchee) == true) {
            // The object is stored before listeners run, so if a listener passes the same object
            // back, isSwitchable already rejects it.
            obj = switchee;
            callListeners(switchee);
        }
    }

    // イベント発行
    private void callListeners(Object switchee) {

        Iterator<OnSwitchedListener> it;
        // A listener that registers or unregisters during onSwitched changes this ArrayList
        // mid-iteration and makes the iterator throw.
        for (it = listeners.iterator(); it.hasNext();) {
            OnSwitchedListener listener = it.next();
            listener.onSwitched(switchee);
        }
    }

    //リスナー登録
    public void registListener(OnSwitchedListener listener) {
        listeners.add(listener);
    }

    //リスナー登録解除
    public void unregistListener(OnSwitchedListener listener) {
        // Removes only the first occurrence of a listener that was registered twice.
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }
}
