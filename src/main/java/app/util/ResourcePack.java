package app.util;

/**
 * A folder of resources under /res: the pack called name reads /res/imgs_name/.
 */
public final class ResourcePack {

    private final String prefix;

    /**
     * The flag is false at every call and no caller shows what true would mean, so it is not
     * used.
     */
    public ResourcePack(String name, boolean flag) {
        // Name "menu" reads /res/imgs_menu/; readEntry puts the file name after it.
        prefix = "imgs_" + name + "/";
    }

    /**
     * The bytes of one file of the pack, or null when it has no such file.
     */
    public final byte[] readEntry(String entry) {
        return GameUtils.readResource("/res/" + prefix + entry, 0, -1);
    }

    public final String getPrefix() {
        return prefix;
    }
}
