/*
 * Watches directories through a java.nio WatchService on a background thread and forwards create,
 * modify and delete events to the listeners registered for each directory. registerPath and
 * unregisterPath run on caller threads and update a synchronized Registry, which maps each
 * WatchKey to its directory and each directory to an Entry holding its key and listeners. The
 * Monitor thread takes signalled keys, reads a copy of the matching Entry, groups the events by
 * StorageEvent type and calls each listener. A directory is registered with the service only for
 * its first listener, and its key is cancelled when its last listener leaves. stop() ends the
 * thread, which then cancels all keys and closes the service.
 */
package com.norvabex.io;

import com.norvabex.util.Checker;
import com.norvabex.util.PathUtil;
import com.norvabex.util.logging.ToString;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*******************************************************************************
 * Java NIO file system watcher service, tracks file changes and calls
 * registered listeners for folders.<br>
 * 
 * 
 ******************************************************************************/
@SuppressWarnings("javadoc")
final class Watcher {

    private static final Logger LOG        = LoggerFactory.getLogger(Watcher.class);
    /**
     * Read once when the class loads, so debug tracing does not follow later changes to the log
     * level.
     */
    private static final boolean TRACE      = LOG.isDebugEnabled();

    /**
     * Used by caller threads registering paths and by the Monitor thread taking keys.
     */
    private final WatchService   watcher;

    private final Monitor        monitor;

    /**
     * All access goes through its synchronized methods, since caller threads and the monitor use
     * it concurrently.
     */
    private final Registry       registry;

    /***************************************************************************
     * Creates a WatchService and starts the monitor thread
     **************************************************************************/
    public Watcher() throws IOException {
        // Registry and service are assigned before the monitor starts, because the thread reads
        // both as soon as it runs.
        registry = new Registry();
        watcher = FileSystems.getDefault().newWatchService();
        if (LOG.isInfoEnabled()) {
            LOG.info("-> Create");
        }

        monitor = new Monitor();
        monitor.start();
    }

    /***************************************************************************
     * Register the given directory (or the parent of a file) with the
     * WatchService
     **************************************************************************/
    final void registerPath(Path path, IStorageListener listener) throws IOException {
        // unregisterPath canonizes the same way, so removal looks up the same registry key used
        // here.
        path = PathUtil.canonize(path);
        Checker.notNull(listener, "listener");

        // With NOFOLLOW_LINKS, a symbolic link, even one pointing to a directory, is not a
        // directory here, so its parent is watched. A missing path makes readAttributes throw.
        BasicFileAttributes attribs = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);

        if (!attribs.isDirectory()) {
            if (TRACE) {
                LOG.debug("Register parent instead " + path);
            }
            // A non-directory is watched through its parent. Registry.removeListener falls back to
            // the parent for the same reason.
            path = path.getParent();
        }

        if (monitor.isStopped.get()) {
            throw new IllegalStateException("Already stopped");
        }

        // addPath returns true only for the first listener of a directory. Later listeners join
        // the existing Entry without a second WatchService registration.
        if (registry.addPath(path, listener)) {
            WatchKey key;
            try {
                // Registered outside the registry lock. Until addKey stores the key, the monitor
                // cannot map this key to the path.
                key = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            }
            catch (IOException x) {
                registry.removeListener(path, listener); // so that a later registration tries again
                throw x;
            }

            // If the path's last listener was removed in the meantime, addKey cancels the key
            // instead of storing it.
            registry.addKey(key, path);
        }
    }

    final void unregisterPath(Path path, IStorageListener listener) {
        path = PathUtil.canonize(path);
        Checker.notNull(listener, "listener");

        if (monitor.isStopped.get()) {
            LOG.warn("Already stopped");
            return;
        }

        // A key comes back only when this was the path's last listener; it is cancelled here,
        // outside the registry lock.
        WatchKey key = registry.removeListener(path, listener);
        if (key != null) {
            key.cancel();
        }
    }

    /***************************************************************************
     * Requests the monitor thread to stop
     **************************************************************************/
    public void stop() {
        // Returns without waiting for the thread to finish its cleanup.
        monitor.requestStop();
    }

    // =========================================================================

    @SuppressWarnings("unchecked")
    private static final <T> WatchEvent<T> cast(WatchEvent<?> event) {
        // Unchecked cast; the monitor uses it only for ENTRY_* events, whose context is a Path
        // relative to the watched directory.
        return (WatchEvent<T>) event;
    }

    // =========================================================================

    /***************************************************************************
     * Observed path with a set of listeners and associated watched key
     **************************************************************************/
    private static final class Entry {

        private final Path              path;
        /**
         * Stays null until Registry.addKey stores the key returned by registration.
         */
        private WatchKey                key;
        /**
         * Insertion-ordered, so listeners are notified in the order they registered; adding a
         * duplicate is logged and ignored.
         */
        private final Set<IStorageListener> listeners;

        Entry(Path path, IStorageListener listener) {
            this.path = Checker.notNull(path, "path");
            this.listeners = new LinkedHashSet<IStorageListener>();
            addListener(listener);
        }

        private Entry(Path path, WatchKey key, Set<IStorageListener> listeners) {
            this.path = Checker.notNull(path, "path");
            this.key = Checker.notNull(key, "key");
            // A copy, so the monitor can iterate the listeners while other threads change the
            // original set.
            this.listeners = new LinkedHashSet<IStorageListener>(listeners);
        }

        @Override
        public String toString() {
            return path + ", key=" + key + ", listeners=" + listeners.size();
        }

        void setKey(WatchKey key) {
            this.key = Checker.notNull(key, "key");
        }

        void addListener(IStorageListener listener) {
            Checker.notNull(listener, "listener");

            if (!listeners.add(listener)) {
                LOG.warn("Listener already registered: " + listener);
            }
            else if (TRACE) {
                LOG.debug("Register " + listener + " for path " + path);
            }
        }

        /***************************************************************************
         * @param listener
         * @return true if the entry has no listeners
         **************************************************************************/
        boolean removeListener(IStorageListener listener) {
            Checker.notNull(listener, "listener");
            if (!listeners.remove(listener)) {
                LOG.warn("Listener is not registered: " + listener);
            }
            else if (TRACE) {
                LOG.debug("Unregister " + listener + " for path " + path);
            }
            // A true result tells Registry.removeListener to drop the path and hand back its key
            // for cancelling.
            return listeners.isEmpty();
        }

        Entry cloneEntry() {
            return new Entry(path, key, listeners);
        }
    }

    // =========================================================================

    /***************************************************************************
     * Register of observed paths
     **************************************************************************/
    private static final class Registry {

        /**
         * The synchronized methods below keep the two maps in step, though a path may lack a key
         * until addKey runs.
         */
        private final Map<WatchKey, Path>  keys;      // keys<->paths list map
        private final Map<Path, Entry> paths;     // paths-><Entry> map

        public Registry() {
            keys = new LinkedHashMap<WatchKey, Path>();
            paths = new LinkedHashMap<Path, Entry>();
        }

        @Override
        public String toString() {
            synchronized (this) {
                return new ToString().append("Paths:", paths.values()).toString();
            }
        }

        synchronized void addKey(WatchKey key, Path path) {
            Entry entry = paths.get(path);

            if (entry != null) {
                if (TRACE) {
                    Path existed = keys.get(key);
                    if (existed == null) {
                        LOG.debug(String.format("Register key: %s", path));
                    }
                    else if (!path.equals(existed)) {
                        LOG.debug(String.format("Replace key: %s -> %s", existed, path));
                    }
                }
                entry.setKey(key);
                keys.put(key, path);
            }
            else {
                // registered paths removed meanwhile
                LOG.warn("Key removed meanwhile " + path);
                // Registration raced with unregisterPath removing the last listener, so the fresh
                // key is cancelled rather than left watching.
                key.cancel();
            }
        }

        synchronized boolean addPath(Path path, IStorageListener listener) {
            Entry other = paths.get(path);
            if (other == null) {
                paths.put(path, new Entry(path, listener));
                return true;
            }
            other.addListener(listener);
            return false;
        }

        synchronized Collection<WatchKey> clearAll() {
            // A snapshot of the keys is returned so the caller can cancel them after the lock is
            // released.
            Collection<WatchKey> keyset = new ArrayList<WatchKey>(keys.keySet());
            keys.clear();
            paths.clear();
            return keyset;
        }

        /***************************************************************************
         * @param path
         * @param listener
         * @return key to be canceled
         **************************************************************************/
        synchronized WatchKey removeListener(Path path, IStorageListener listener) {
            WatchKey key = null;
            Entry entry = paths.get(path);

            if (entry == null) {
                // Fall back to the parent directory
                path = path.getParent();
                entry = paths.get(path);
            }

            if (entry != null) {
                if (entry.removeListener(listener)) {
                    // Removes under path, which may now be the parent, the same map key the Entry
                    // was stored under.
                    paths.remove(path);
                    // A null here means addKey has not stored the key yet. The Entry is still
                    // dropped, and addKey later cancels the key when it finds no Entry.
                    if (keys.remove(entry.key) == null) {
                        LOG.warn("No key to remove for path");
                    }
                    else {
                        key = entry.key;
                        if (TRACE) {
                            LOG.debug(String.format("Unregister: %s", path));
                        }
                    }
                }
            }
            else {
                // Registered path does not exist
                LOG.warn("No path to unregister: " + path
                        + (LOG.isInfoEnabled() ? ", current: " + this : ""));
            }
            return key;
        }

        synchronized void removeKeyAndPath(WatchKey key) {
            Checker.notNull(key, "key");

            // Called when key.reset() reports the key invalid, for example after the directory was
            // deleted or the key was cancelled.
            Path path = keys.remove(key);
            if (path != null) {
                if (paths.remove(path) == null) {
                    LOG.warn("No path to remove " + path + " for key: " + key);
                }
                else if (TRACE) {
                    LOG.debug("Remove path " + path + " with key: " + key);
                }
            }
            else {
                LOG.warn("No key to remove: " + key);
            }
        }

        synchronized Entry getEntryForKey(WatchKey key) {
            Path path = keys.get(key);
            if (path == null)
                return null;

            Entry entry = paths.get(path);

            // The key still names a path that has no Entry. An Entry with no listeners makes the
            // monitor cancel the key.
            if (entry == null)
                return new Entry(path, key, Collections.<IStorageListener> emptySet());

            // Returns a copy so the monitor notifies listeners without holding the registry lock.
            return entry.cloneEntry();
        }
    }

    // =========================================================================

    /***************************************************************************
     * FS monitor thread
     **************************************************************************/
    private final class Monitor extends Thread {

        /**
         * Set by requestStop from any thread and polled by the loop. It tells a requested stop
         * apart from a stray interrupt.
         */
        private final AtomicBoolean isStopped = new AtomicBoolean();

        private Monitor() {
            super("FileSystem Monitor");
        }

        @Override
        public void run() {
            processEvents();
        }

        // =====================================================================

        private void processEvents() {

            if (LOG.isInfoEnabled()) {
                LOG.info("-> Start");
            }

            // The flag is checked before blocking in take() and again after it returns, so a stop
            // requested while a key was pending is honoured before any events are delivered.
            while (true) {

                if (isStopped.get()) {
                    break;
                }

                WatchKey key;
                try {
                    key = watcher.take();
                }
                catch (InterruptedException x) {
                    // Both branches leave the loop; the flag only picks the log message and, after
                    // the loop, whether the service is closed.
                    if (isStopped.get()) {
                        LOG.info("Service cancelled");
                        break;
                    }

                    LOG.warn("Service interrupted: " + x);
                    break;
                }

                if (isStopped.get()) {
                    break;
                }

                Entry entry = registry.getEntryForKey(key);
                if (entry == null) {
                    LOG.warn("Unknown watch key: " + key);
                    key.reset(); // a key taken before addKey stored it is signalled again
                    continue;
                }

                Set<IStorageListener> listeners = entry.listeners;
                if (!listeners.isEmpty()) {

                    Path dir = entry.path;
                    // pollEvents drains the key's pending events; the key is not signalled again
                    // until reset() below.
                    List<WatchEvent<?>> events = key.pollEvents();
                    if (TRACE) {
                        LOG.debug("Process events: " + events.size());
                    }
                    // Groups paths by StorageEvent type in first-seen order. For example, CREATE
                    // a, MODIFY a and DELETE b in directory d give {CHANGED: [d/a], REMOVED:
                    // [d/b]}, so listeners get two events and d/a only once.
                    Map<Integer, Set<Path>> eventMap = new LinkedHashMap<Integer, Set<Path>>(
                            events.size());

                    for (WatchEvent<?> event : events) {

                        if (isStopped.get()) {
                            break;
                        }

                        WatchEvent.Kind<?> kind = event.kind();

                        // Ignore OVERFLOW FS events
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        int type;
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // Creation and modification both count as CHANGED.
                            type = StorageEvent.CHANGED;
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            type = StorageEvent.CHANGED;
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            type = StorageEvent.REMOVED;
                        }
                        else {
                            LOG.warn("Unknown kind: " + kind);
                            continue;
                        }

                        WatchEvent<Path> ev = cast(event);
                        // The event context is relative to the watched directory; resolving it
                        // against the directory gives the full path.
                        Path path = dir.resolve(ev.context());

                        // Print out the event
                        if (TRACE) {
                            LOG.debug(String.format("Got event %s: %s\n", event.kind().name(), path));
                        }

                        Set<Path> paths = eventMap.get(type);
                        if (paths == null) {
                            paths = new LinkedHashSet<Path>();
                            eventMap.put(type, paths);
                        }
                        if (!paths.add(path)) {
                            if (TRACE) {
                                LOG.debug("Duplicated path: " + path);
                            }
                        }
                    } // for events

                    if (!eventMap.isEmpty()) {
                        notifyListeners(listeners, eventMap);
                    }
                }
                else {
                    LOG.warn("No listeners: " + entry);
                    // A cancelled key makes reset() below return false, which then removes the key
                    // and path from the registry.
                    key.cancel();
                }

                // reset() returns the key to the ready state so later events are signalled; false
                // means it is no longer valid.
                boolean valid = key.reset();
                if (!valid) {
                    // Directory is not tracked now (probably deleted directory).
                    registry.removeKeyAndPath(key);
                }
            } // for keys

            if (LOG.isInfoEnabled()) {
                LOG.info("<- Stopped");
            }
            // Runs whenever the loop exits, whether by stop or by interrupt, cancelling all keys
            // and emptying the registry.
            unregisterAll();
            if (isStopped.get()) {
                StreamUtil.closeSilently(watcher); // stopped for good: registerPath refuses from now on
            }
        }

        /**
         * @param listeners
         * @param eventMap
         */
        private void notifyListeners(Set<IStorageListener> listeners, Map<Integer, Set<Path>> eventMap) {
            // One StorageEvent is built per type and delivered to each listener in order.
            for (Map.Entry<Integer, Set<Path>> eentry : eventMap.entrySet()) {

                Set<Path> paths = eentry.getValue();
                IPath[] eclipsePaths = PathUtil.toEclipsePaths(paths);
                StorageEvent event = new StorageEvent(this, eentry.getKey().intValue(), eclipsePaths);

                for (IStorageListener listener : listeners) {
                    try {
                        // Exceptions are caught per listener, so a failing listener neither stops
                        // the others nor ends the monitor thread.
                        listener.storageChanged(event);
                    }
                    catch (Exception x) {
                        LOG.warn("Notification failed with " + event + " to " + listener, x);
                    }
                }
            }
        }

        void requestStop() {
            // The flag is set before the interrupt so the InterruptedException handler sees the
            // stop as requested. monitor is this thread, and interrupting it wakes it from
            // watcher.take().
            isStopped.set(true);
            monitor.interrupt();
        }
    }

    private void unregisterAll() {
        // Keys are cancelled after clearAll has released the registry lock.
        Collection<WatchKey> keys = registry.clearAll();
        for (WatchKey wk : keys) {
            wk.cancel();
        }
        if (TRACE) {
            LOG.debug("Unregister all paths");
        }
    }
}
