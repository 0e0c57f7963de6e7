/*
 * Keeps the current skin and, for each open screen, the list of view binders to reskin. The
 * singleton is built on first use: it wraps the app's own resources as the default skin, then
 * reopens the skin APK path stored in SkinSettings and falls back to the default when that fails.
 * Screens register when created and unregister when gone. Switching skins stores the choice, swaps
 * currentSkin and asks every registered screen to apply it again; each screen's apply walks a copy
 * of its binders. The binder map is only read and written under the instance lock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.skin.entity.SkinAttrType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current skin and the skinned views of every open screen. The app's own resources are the
 * "normal" skin; a skin APK stored by the skin screen (SkinSettings) supplies "skin_<name>_*"
 * resources in its place.
 */
public class SkinManager {
    private static final String DEFAULT_SKIN_NAME = SkinSettings.NORMAL_TYPE;
    private static SkinManager instance;

    /**
     * One entry per registered screen; the value stays null until bind or setBinders gives the
     * screen a list, and apply treats null as nothing to skin.
     */
    private final Map<Skinnable, List<SkinBinder>> binders = new HashMap<>();
    private final SkinContext defaultSkin;
    /**
     * Compared by identity with defaultSkin to tell whether a downloaded skin is active.
     */
    private SkinContext currentSkin;

    private SkinManager() {
        Context app = LorvifenApplication.getInstance();
        defaultSkin = new SkinContext(app.getResources(), app.getPackageName(), DEFAULT_SKIN_NAME);
        // If the stored path is null, is not a file or cannot be read, loadSkin gives null and the
        // app starts with its own resources.
        SkinContext stored = loadSkin(app, SkinSettings.getSkinPackagePath(), SkinSettings.getSkinName());
        currentSkin = stored != null ? stored : defaultSkin;
    }

    /**
     * Synchronized so that two threads arriving at first use still build only one manager.
     */
    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    /** Opens a skin APK's resources; null when the file is missing or unreadable. */
    private static SkinContext loadSkin(Context app, String path, String skinName) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            // getPackageArchiveInfo parses the APK; null means the file is not a readable package,
            // so no resources are opened.
            PackageInfo info = app.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info == null) {
                return null;
            }
            // A fresh AssetManager gets the APK path through addAssetPath, called by reflection.
            // Wrapping it in Resources with the app's display metrics and configuration makes the
            // skin resolve density and locale qualifiers the same way the app does.
            AssetManager assets = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
            Resources base = app.getResources();
            Resources resources = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
            return new SkinContext(resources, info.packageName, skinName);
        } catch (Exception e) {
            LogUtils.e("SkinManager", "loading skin " + path + " failed: " + e);
            return null;
        }
    }

    /** The skin in use (the app's own when none was chosen). */
    public SkinContext getCurrentSkin() {
        return currentSkin;
    }

    public ResourceResolver getResolver() {
        // A new resolver on each call, bound to whichever skin is current at that moment.
        return new ResourceResolver(currentSkin);
    }

    /** True while a skin other than the app's own is in use. */
    public boolean isSkinChanged() {
        return currentSkin != defaultSkin;
    }

    /** A skin other than the app's own has to be set on views inflated from the app's layouts. */
    public boolean hasPendingUpdate() {
        return isSkinChanged();
    }

    public synchronized void register(Skinnable skinnable) {
        // containsKey keeps an existing binder list when a screen registers again; a new screen
        // starts with a null list.
        if (!binders.containsKey(skinnable)) {
            binders.put(skinnable, null);
        }
        // With the default skin the layouts already show the app's own resources, so only a
        // downloaded skin needs applying at registration.
        if (isSkinChanged()) {
            apply(skinnable);
        }
    }

    public synchronized void unregister(Skinnable skinnable) {
        binders.remove(skinnable);
    }

    public synchronized List<SkinBinder> getBinders(Skinnable skinnable) {
        // Returns the stored list itself, or null for a screen that is unregistered or has no
        // binders yet.
        return binders.get(skinnable);
    }

    public synchronized void setBinders(Skinnable skinnable, List<SkinBinder> list) {
        // Replaces any earlier list, and registers the screen if it was not registered yet.
        binders.put(skinnable, list);
    }

    public List<SkinBinder> getSkinBinders(Skinnable skinnable) {
        return getBinders(skinnable);
    }

    public void addSkinBinders(Skinnable skinnable, List<SkinBinder> list) {
        setBinders(skinnable, list);
    }

    /** A binder for a view created in code; its attributes are added as the view sets them. */
    public synchronized SkinBinder bind(Skinnable skinnable, View view) {
        // The screen's list is created on the first bind, which also registers a screen that never
        // called register.
        List<SkinBinder> list = binders.get(skinnable);
        if (list == null) {
            list = new ArrayList<>();
            binders.put(skinnable, list);
        }
        // The binder starts with an empty attribute map, which the caller fills through addAttr.
        SkinBinder binder = new SkinBinder(view, new HashMap<SkinAttrType, SkinAttr>());
        list.add(binder);
        return binder;
    }

    /** Sets the current skin's resources on every skinned view of the screen. */
    public void apply(Skinnable skinnable) {
        List<SkinBinder> list;
        // The list is copied under the lock and walked outside it, so binders added while views
        // are being updated do not disturb the loop.
        synchronized (this) {
            list = binders.get(skinnable);
            list = list == null ? null : new ArrayList<>(list);
        }
        if (list != null) {
            for (SkinBinder binder : list) {
                binder.applyAttrs();
            }
        }
    }

    public void applySkin(Skinnable skinnable) {
        apply(skinnable);
    }

    /** Told how switching the skin went (on the calling thread). */
    public interface SkinCallback {
        void onStart();

        void onSuccess();

        void onFailure();
    }

    /** Goes back to the app's own resources (the "normal" skin) on every open screen. */
    public void applySkin(SkinCallback callback) {
        callback.onStart();
        // Clears the stored skin path and package and records the normal skin name, so the next
        // start also uses the app's own resources; this path has no failure case.
        SkinSettings.clearSkinPackagePath();
        SkinSettings.clearSkinPackageName();
        SkinSettings.setSkinName(SkinSettings.NORMAL_TYPE);
        currentSkin = defaultSkin;
        applyAll();
        callback.onSuccess();
    }

    /** Uses the downloaded skin APK of the item on every open screen, and keeps it for the next start. */
    public void applySkin(SkinItem item, SkinCallback callback) {
        callback.onStart();
        // The APK must already be downloaded to the path SkinSettings derives from the item's url
        // and skin name.
        String path = SkinSettings.buildSkinFilePath(item.getUrl(), item.getSkinName());
        SkinContext skin = loadSkin(LorvifenApplication.getInstance(), path, item.getSkinName());
        if (skin == null) {
            // On failure nothing is stored and currentSkin is left as it was, so the screens keep
            // their current look.
            callback.onFailure();
            return;
        }
        // Settings are written only after the APK has opened, so the stored path points to a skin
        // that loaded at that moment.
        SkinSettings.setSkinPackagePathValue(path);
        SkinSettings.setSkinPackageName(skin.getPackageName());
        SkinSettings.setSkinName(item.getSkinName());
        currentSkin = skin;
        applyAll();
        callback.onSuccess();
    }

    private void applyAll() {
        List<Skinnable> screens;
        synchronized (this) {
            // Screens are copied under the lock and each screen's applySkin runs outside it, so a
            // screen can register or unregister during the loop without disturbing it.
            screens = new ArrayList<>(binders.keySet());
        }
        for (Skinnable skinnable : screens) {
            skinnable.applySkin();
        }
    }
}
