// Test scope only: Robolectric 4.18.1's ShadowWallpaperManager has methods with this SDK 36 type, which the SDK 35
// android-all jar lacks, so WallpaperManager could not load at all. An empty class of that name lets it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
