/*
 * Holds ad settings as plain public fields that both ad networks read. These are the Facebook
 * placement lists and settings, the AdMob slot lists and retry count, the gallery native switch
 * and the splash delay. Every nested object and array is created along with the instance, so any
 * section can be dereferenced without a null check. A list pairs a count with an array, and the
 * two are assigned separately, so whoever fills one must keep count no larger than the array's
 * length.
 */
package app.lock.ui;

/**
 * Ad placements and switches. The Facebook side (AdManager) reads the *Config sections and their
 * items, the AdMob side (AdController) reads interstitial, natives, banners and their slots,
 * NativeAdLoader reads nativeGallery and the splash screen reads splash. Every section exists, ids
 * are never null and an empty section has count 0.
 */
public class AdConfig {
    // Facebook Audience Network
    public BannerConfig bannerConfig = new BannerConfig();
    /**
     * Each ItemList starts with count 0 and an empty array until something fills it.
     */
    public ItemList interstitialConfig = new ItemList();
    public ItemList nativeConfig = new ItemList();
    public ItemList nativeCardConfig = new ItemList();
    public ItemList activityConfig = new ItemList();
    public AdSettings adSettings = new AdSettings();

    // AdMob
    public MainBanner mainBanner = new MainBanner();
    public SlotList interstitial = new SlotList();
    public SlotList natives = new SlotList();
    public SlotList banners = new SlotList();
    public Retry retry = new Retry();

    public NativeGallery nativeGallery = new NativeGallery();
    public Splash splash = new Splash();

    /**
     * One placement. width is in dp (-1 = match parent); for native slots height picks the layout
     * (50, 80, 150, 180, 250 or 300 dp).
     */
    public static class Item {
        /**
         * Starts empty rather than null, so an Item from the no-argument constructor still has a
         * non-null id.
         */
        public String id = "";
        public int width;
        public int height;

        public Item() {
        }

        /**
         * AdLoader.createConfig builds its items through this constructor and passes 0, 0 for its
         * interstitial entries.
         */
        public Item(String id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }
    }

    /** Facebook placements: the first count entries of items are used. */
    public static class ItemList {
        public int count;
        /**
         * With count 0 and this empty array, a loop over the first count entries touches nothing.
         */
        public Item[] items = new Item[0];
    }

    /** AdMob ad units: the first count entries of slots are used. */
    public static class SlotList {
        public int count;
        public Item[] slots = new Item[0];
    }

    public static class BannerConfig {
        public String placementId = "";
    }

    public static class MainBanner {
        public String adUnitId = "";
    }

    public static class AdSettings {
        /** Retries of a Facebook interstitial after consecutive errors. */
        public int maxRetryCount;
        /** Percent (0-100) of native loads that make the whole ad clickable. */
        public int nativeRegisterPercent;
        public int nativeCardRegisterPercent;
    }

    public static class Retry {
        /** Retries of an AdMob interstitial after consecutive errors. */
        public int maxRetries;
    }

    public static class NativeGallery {
        /** 1 = on. */
        public int enable;
        /**
         * Stays empty until set; AdLoader.createConfig fills it alongside enable = 1.
         */
        public String fbPlacementId = "";
    }

    /**
     * AdLoader.createConfig never sets delay, so it stays 0.
     */
    public static class Splash {
        /** Splash length in ms; 0 leaves the splash screen's own default. */
        public long delay;
    }
}
