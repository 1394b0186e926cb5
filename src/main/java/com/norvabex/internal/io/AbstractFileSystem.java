/*
 * Base for file-system back ends, where each public final operation checks an enabled feature and
 * non-null arguments, then hands off to a protected Impl hook that a subclass overrides. The
 * per-instance feature set is fixed at construction and afterwards only shrinks through
 * disableSupportedFeature. Group and user lookups store each hook result per id in a concurrent
 * map, so the hook runs once per id unless threads race. setFileInfo instead checks a seven-bit
 * mask and then calls its abstract hook.
 */
package com.norvabex.internal.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.Principal;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileSystem implements IFileSystem {

    /**
     * Each constant carries a dotted key returned by getPropertyKey; this class never reads that
     * key and tests membership on the constants themselves.
     */
    public static enum Feature {
        COMPARE_BB("compare.byte"),
        COPY("copy"),
        CREATE_SYM_LINK("create.sym.link"),
        DIR_LIST("dir.list"),
        GET_FILE_INFO("get.file.info"),
        GET_GROUP("get.group"),
        GET_USER("get.user"),
        MOVE("move"),
        MOVE_TO_TRASH("move.trash"),
        READ_SYM_LINK("read.sym.link"),
        SET_FILE_INFO("set.file.info"),
        SHOW_CONTEXT_MENU("show.context.menu"),
        URL_EX("url.ex"),
        STORAGE_LISTENER("storage.listener");

        private final String key;

        private Feature(String key) {
            this.key = key;
        }

        public String getPropertyKey() {
            return key;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(AbstractFileSystem.class);

    private static final boolean toCHECK_SET_FILE_INFO = false;

    /**
     * Group principals keyed by the id given to getGroup; nothing here removes entries, so a
     * cached principal stays for the life of the instance.
     */
    private final ConcurrentMap<Object, Principal> groupCache =
            new ConcurrentHashMap<Object, Principal>(2);

    private final ConcurrentMap<Object, Principal> ownerCache =
            new ConcurrentHashMap<Object, Principal>(2);

    /**
     * Bitmask handed back unchanged by getSupportedAttributes; nothing in this class checks it
     * against other values.
     */
    private final int supportedAttributes;

    private final Set<Feature> supportedFeatures;

    /**
     * The argument is copied, so a later disableSupportedFeature changes only this instance and
     * not the caller's set; an empty set yields an instance where every guarded operation throws
     * UnsupportedOperationException.
     */
    protected AbstractFileSystem(EnumSet<Feature> defSupportedFeatures, int supportedAttributes) {
        if (defSupportedFeatures == null) throw new NullPointerException("defSupportedFeatures");
        this.supportedFeatures = EnumSet.copyOf(defSupportedFeatures);
        this.supportedAttributes = supportedAttributes;
        // The guard skips building the message string when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuilder("Create ").append(getClass()).
                    append(". Features: ").append(supportedFeatures).
                    append(", attributes=").append(supportedAttributes).toString());
        }
    }

    @Override
    public boolean isStorageListenerSupported() {
        // Only the flag is read here: addStorageListener and removeStorageListener below throw
        // regardless, so a subclass that keeps STORAGE_LISTENER must override both.
        return isSupported(Feature.STORAGE_LISTENER);
    }

    @Override
    public void addStorageListener(File path, IStorageListener listener) {
        throw new UnsupportedOperationException("addStorageListener");
    }

    @Override
    public Menu attachContextMenu(
            final Control control, final Menu menu, final Set<File> files)
                    throws UnsupportedOperationException, IOException {
        throw new UnsupportedOperationException("attachContextMenu");
    }

    @Override
    public final void createSymbolicLink(
            final File linkPath, final String targetPath, final boolean overwrite)
                    throws java.io.IOException, UnsupportedOperationException {
        // The feature check comes first, so an instance without CREATE_SYM_LINK throws
        // UnsupportedOperationException even for null arguments.
        if (!isSupported(Feature.CREATE_SYM_LINK))
            throw new UnsupportedOperationException("createSymbolicLink");
        if (linkPath == null) throw new NullPointerException("linkPath");
        if (targetPath == null) throw new NullPointerException("targetPath");
        createSymbolicLinkImpl(linkPath, targetPath, overwrite);
    }

    /**
     * Reached only after createSymbolicLink's checks; a subclass that enables CREATE_SYM_LINK
     * without overriding this gets IllegalStateException.
     */
    protected void createSymbolicLinkImpl(
            final File linkPath, final String targetPath, final boolean overwrite)
                    throws java.io.IOException, UnsupportedOperationException {
        throw new IllegalStateException();
    }

    @Override
    public boolean delete(java.io.File fileToBeDeleted, boolean recursive) {
        throw new UnsupportedOperationException("delete");
    }

    /**
     * Removing an absent feature does nothing, and no method adds a feature back.
     */
    protected final void disableSupportedFeature(Feature feature) {
        if (feature == null)
            throw new NullPointerException("feature");
        supportedFeatures.remove(feature);
    }

    @Override
    public final FileInfo getFileInfo(File path) throws java.io.IOException {
        if (!isSupported(Feature.GET_FILE_INFO))
            throw new UnsupportedOperationException("getFileInfo");
        if (path == null) throw new NullPointerException("path");
        return getFileInfoImpl(path);
    }

    protected FileInfo getFileInfoImpl(File path) throws java.io.IOException {
        throw new IllegalStateException();
    }

    @Override
    public final IPrincipal getGroup(Object id) throws java.io.IOException {
        if (id == null) return null;
        // The check and putIfAbsent are separate steps, so two threads missing the same id may
        // both call getGroupImpl; putIfAbsent keeps the first value stored, and the loser returns
        // that value instead of its own.
        Principal result = groupCache.get(id);
        if (result == null) {
            final Principal impl = getGroupImpl(id);
            result = groupCache.putIfAbsent(id, impl);
            if (result == null) {
                result = impl;
            }
            // Logged only on a cache miss, not on every lookup.
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuilder("Get group: ").append(result).toString());
            }
        }
        return result;
    }

    /**
     * The exception passes through getGroup before anything is stored, so every later call for
     * that id tries the hook again.
     */
    protected Principal getGroupImpl(Object id) throws java.io.IOException {
        throw new UnsupportedOperationException("Get group is not supported");
    }

    protected Principal getOwnerImpl(Object id) throws java.io.IOException {
        throw new UnsupportedOperationException("Get user is not supported");
    }

    @Override
    public final int getSupportedAttributes() {
        return supportedAttributes;
    }

    @Override
    public Image getThumbnail(
            final Device device, final File path, final int width, final int height)
                    throws IllegalArgumentException {
        // By default no thumbnail exists for any size or path.
        return null;
    }

    @Override
    public final IPrincipal getUser(Object id) throws java.io.IOException {
        // Same pattern as getGroup but with its own map, so one id can stand for different
        // principals as group and as user.
        if (id == null) return null;
        Principal result = ownerCache.get(id);
        if (result == null) {
            final Principal impl = getOwnerImpl(id);
            result = ownerCache.putIfAbsent(id, impl);
            if (result == null) {
                result = impl;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuilder("Get user: ").append(result).toString());
            }
        }
        return result;
    }

    @Override
    public final boolean isContextMenuSupported() {
        return isSupported(Feature.SHOW_CONTEXT_MENU);
    }

    @Override
    public final boolean isCreateSymbolicLinkSupported() {
        return isSupported(Feature.CREATE_SYM_LINK);
    }

    @Override
    public final boolean isMoveToTrashSupported() {
        return isSupported(Feature.MOVE_TO_TRASH);
    }

    @Override
    public final boolean isReadSymbolicLinkSupported() {
        return isSupported(Feature.READ_SYM_LINK);
    }

    /**
     * Every guarded operation and every final is-supported query goes through this method; a null
     * feature gives false, since EnumSet.contains returns false for null.
     */
    public boolean isSupported(Feature feature) {
        return supportedFeatures.contains(feature);
    }

    @Override
    public final boolean isUrlExSupported() {
        return isSupported(Feature.URL_EX);
    }

    @Override
    public final FileInfo[] listFileInfos(
            final File path, final int fileTypes, final IProgressMonitor monitor, int attributes)
                    throws java.io.IOException {
        if (!isSupported(Feature.DIR_LIST))
            throw new UnsupportedOperationException("listFileInfos");
        if (path == null) throw new NullPointerException("path");
        return listFileInfosImpl(path, fileTypes, monitor, attributes);
    }

    /**
     * Gets fileTypes, monitor and attributes exactly as given; only path has been checked for
     * null.
     */
    protected FileInfo[] listFileInfosImpl(
            final File path, final int fileTypes, final IProgressMonitor monitor, int attributes)
                    throws java.io.IOException {
        throw new IllegalStateException();
    }

    /**
     * Read the symbolic link
     *
     * @param linkPath Path to the symlink object.
     */
    @Override
    public String readSymbolicLink(String linkPath)
            throws UnsupportedOperationException, java.io.IOException {
        throw new UnsupportedOperationException("readSymbolicLink");
    }

    @Override
    public final byte[] readSymbolicLinkData(String linkPath)
            throws UnsupportedOperationException, java.io.IOException {
        // Converts the string from readSymbolicLink to UTF-8 bytes, so a target "a/b" gives three
        // bytes. It does not check READ_SYM_LINK, so the default readSymbolicLink's
        // UnsupportedOperationException passes through.
        return readSymbolicLink(linkPath).getBytes("UTF-8");
    }

    @Override
    public void removeStorageListener(File path, IStorageListener listener) {
        throw new UnsupportedOperationException("removeStorageListener");
    }

    @Override
    public final void setFileInfo(
            final File path, final FileInfo info, final int validMask) throws java.io.IOException {
        if (path == null) throw new NullPointerException("path");
        if (info == null) throw new NullPointerException("info");
        // Only bits 0 to 6 may be set: 0x40 passes because 0x40 & ~0x7f is 0, while 0x80 leaves
        // bit 7 set and throws.
        if ((validMask & ~0x7f) != 0)
            throw new IllegalArgumentException(
                    new StringBuilder("validMask = ").append(validMask).toString());
        // An empty mask returns before the hook, so a mask of 0 never reaches setFileInfoImpl. No
        // feature flag is consulted for this operation, unlike the other guarded ones.
        if (validMask == 0) return;
        setFileInfoImpl(path, info, validMask);
    }

    /*
     * Subclass responsibility
     */

    protected abstract void setFileInfoImpl(
            final File path, final FileInfo info, final int validMask) throws java.io.IOException;
}
