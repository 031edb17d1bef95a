package ch.dordario.apgconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.dordario.apgconnect.networking.NetworkService;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device parts that Robolectric lacks for the SDK's tests: a job queue that keeps the
 * enqueued work until a test runs it, and Google Play services' advertising id.
 */
public final class SdkTestDevice {

    @Implements(JobIntentService.class)
    public static class JobQueue {
        public static final List<Intent> WORK = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
            WORK.add(work);
        }
    }

    @Implements(AdvertisingIdClient.class)
    public static class PlayServices {
        public static AdvertisingIdClient.Info info = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return info;
        }
    }

    /** Runs the queued work through NetworkService on this thread, as the job scheduler would. */
    public static void runQueuedWork() throws Exception {
        Method onHandleWork = NetworkService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent work : JobQueue.WORK) {
            onHandleWork.invoke(Robolectric.buildService(NetworkService.class).create().get(), work);
        }
        JobQueue.WORK.clear();
    }

    /** Waits until the SDK's thread has done what was posted to it. */
    public static void idleSdkThread() throws Exception {
        Field instance = APGSDKManager.class.getDeclaredField("instance");
        Field looper = APGSDKManager.class.getDeclaredField("mLooper");
        instance.setAccessible(true);
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(instance.get(null))).idle();
    }

    /** Forgets the SDK's singletons, so the next application sets the SDK up again. */
    public static void reset() throws Exception {
        for (Field field : new Field[] {APGSDKManager.class.getDeclaredField("instance"),
                APGSDKManager.class.getDeclaredField("sAPIToken"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        JobQueue.WORK.clear();
    }
}
