package start;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alvanor.lanberex.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the Android host, creating MainApplication from the manifest (its
 * provider first), then this prints the state the app loaded. Run with
 * {@code mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("config: " + JSON.toJSONString(MainApplication.getConfig(app)));
        System.out.println("localconfig: " + JSON.toJSONString(MainApplication.getLocalConfig(app)));
        System.out.println("userinfo: " + JSON.toJSONString(MainApplication.getUserInfo(app)));
    }
}
