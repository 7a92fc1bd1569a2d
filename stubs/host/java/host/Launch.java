/*
 * The start: does the host's part of starting the app under Robolectric and no more. It gives
 * the device a back-facing camera with a flash, starts the launcher activity named in the
 * manifest, creates its preview surface, clicks the views named in launch.click, can feed a
 * picture (launch.image, a PNG) as the camera's preview frames, follows the activities that the
 * app starts, then prints the texts that the screen shows and saves a screenshot (launch.screenshot).
 * Run: mvn test -Dtest=Launch -Dlaunch.image=picture.png -Dlaunch.click=whitesnap_button
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teltavik.scanner.camera.CameraManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The preview frame size of Robolectric's camera */
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    @Test
    public void launch() throws Exception {
        Activity activity = start();
        String clicks = System.getProperty("launch.click", "");
        for (String name : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            activity.findViewById(activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName())).performClick();
            activity = follow(activity);
        }
        String image = System.getProperty("launch.image");
        if (image != null) {
            byte[] frame = frameOf(ImageIO.read(new File(image)));
            int frames = Integer.getInteger("launch.frames", 10);
            for (int i = 0; i < frames && activity.getClass().getSimpleName().equals("ScanActivity"); i++) {
                feed(activity, frame);
                awaitStartedActivity(activity, 1000);
                activity = follow(activity);
            }
        }
        idle();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : visibleTexts()) {
            System.out.println("  " + text);
        }
        File screenshot = new File(System.getProperty("launch.screenshot", "target/launch.png"));
        screenshot(screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    /** Gives the device a camera, starts the launcher activity and creates its preview surface */
    public static Activity start() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.release();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        CONTROLLERS.clear();
        Activity activity = build(intent.getComponent().getClassName(), intent);
        createSurfaces(activity.getWindow().getDecorView());
        idle();
        return activity;
    }

    /** Creates the surfaces of the view's SurfaceViews, as the window system does */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** @return the camera that the scan screen opened */
    public static Camera camera(Activity scanActivity) {
        CameraManager cameraManager = ReflectionHelpers.getField(scanActivity, "mCameraManager");
        return cameraManager.getCamera();
    }

    /** Delivers one preview frame, as the camera does 0.8 s after the last, and lets the app handle it */
    public static void feed(Activity scanActivity, byte[] frame) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        shadowOf(camera(scanActivity)).invokePreviewCallback(frame);
        idle();
    }

    /** Waits up to the given time for the app's background work to start an activity */
    public static boolean awaitStartedActivity(Activity activity, long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 50) {
            idle();
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * @return the activity that the given one started, built as Android would while the given
     *         one pauses and stops; or the given one where it started none of this app's
     */
    public static Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
            return activity;
        }
        ActivityController<? extends Activity> previous = CONTROLLERS.get(activity);
        previous.pause();
        Activity started = build(next.getComponent().getClassName(), next);
        previous.stop();
        idle();
        return started;
    }

    /** @return the activity of that class, built, started and resumed with the intent */
    @SuppressWarnings("unchecked")
    public static Activity build(String className, Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) ReflectionHelpers.loadClass(Launch.class.getClassLoader(), className);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Pauses, stops and destroys the activities built here, as Android does when the app goes */
    public static void finishAll() {
        for (ActivityController<? extends Activity> controller : CONTROLLERS.values()) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
            if (stage == Stage.RESUMED) {
                controller.pause();
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
                controller.stop();
            }
            if (stage != Stage.DESTROYED) {
                controller.destroy();
            }
        }
        CONTROLLERS.clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return an NV21 preview frame of Robolectric's camera looking at the picture (see below) */
    public static byte[] frameOf(BufferedImage picture) {
        return frameOf(picture, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * @return an NV21 preview frame of that size of the camera looking at the picture, held
     *         upright inside the viewfinder of the portrait screen: the picture fits the middle
     *         square, two thirds of the frame's height, on white, turned a quarter turn as the
     *         camera's landscape sensor sees it
     */
    public static byte[] frameOf(BufferedImage picture, int frameWidth, int frameHeight) {
        BufferedImage portrait = new BufferedImage(frameHeight, frameWidth, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = portrait.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, frameHeight, frameWidth);
        int side = frameHeight * 2 / 3;
        double scale = Math.min((double) side / picture.getWidth(), (double) side / picture.getHeight());
        int width = (int) (picture.getWidth() * scale);
        int height = (int) (picture.getHeight() * scale);
        graphics.drawImage(picture, (frameHeight - width) / 2, (frameWidth - height) / 2, width, height, null);
        graphics.dispose();

        byte[] nv21 = new byte[frameWidth * frameHeight * 3 / 2];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                // the app turns frame pixel (x, y) to portrait pixel (frameHeight - 1 - y, x)
                int rgb = portrait.getRGB(frameHeight - 1 - y, x);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                nv21[y * frameWidth + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int chroma = frameWidth * frameHeight + (y / 2) * frameWidth + x;
                    nv21[chroma] = (byte) Math.max(0, Math.min(255, 0.5 * r - 0.419 * g - 0.081 * b + 128));
                    nv21[chroma + 1] = (byte) Math.max(0, Math.min(255, -0.169 * r - 0.331 * g + 0.5 * b + 128));
                }
            }
        }
        return nv21;
    }

    /**
     * @return the windows on the screen, bottom first: the top activity's, then the dialogs and
     *         popups above it
     */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Launch.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> shown = new ArrayList<>();
        for (View root : new ArrayList<>((List<View>) ReflectionHelpers.getField(global, "mViews"))) {
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                // an activity's window covers the ones below it
                shown.clear();
            }
            if (root.isShown()) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** @return the texts shown on the screen's windows */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen's windows, each at its place, into a PNG file */
    public static void screenshot(File file) throws IOException {
        List<View> windows = windows();
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            // placed by its gravity and offsets, as the window manager places it
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect place = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
