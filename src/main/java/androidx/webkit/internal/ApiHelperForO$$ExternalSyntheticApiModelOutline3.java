/*
 * Gathers stateless static one-line helpers that either construct a platform object (resource
 * loader, audio focus request builder, binder, tracing config builder, delegate-last class loader)
 * or forward one setter call to a given view. No call order is needed, and each method returns
 * exactly what its single call produces.
 */
package androidx.webkit.internal;

import android.content.res.loader.ResourcesLoader;
import android.media.AudioFocusRequest;
import android.os.Binder;
import android.webkit.TracingConfig;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final /* synthetic */ class ApiHelperForO$$ExternalSyntheticApiModelOutline3 {
    public static /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * The new builder starts from the given request's settings, so only the fields changed
     * afterwards differ from it.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    /**
     * The list goes straight to the view's gesture-exclusion setter unchecked, so null or empty
     * lists are handled by that setter.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static /* synthetic */ void m(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static /* synthetic */ void m_3() {
    }

    /**
     * The string becomes the new binder's descriptor.
     */
    public static /* synthetic */ Binder m(String str) {
        return new Binder(str);
    }

    public static /* synthetic */ TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    /**
     * The returned loader searches the given path before asking the parent loader, the reverse of
     * the usual parent-first lookup.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
