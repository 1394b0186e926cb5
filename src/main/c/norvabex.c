/*
 * libnorvabex: the native methods of com.norvabex.internal.io.BaseFileSystem
 * for Linux, with POSIX calls.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <limits.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define FN(name) Java_com_norvabex_internal_io_BaseFileSystem_##name
#define CHUNK 65536

/* attribute bits of com.norvabex.io.FileInfo */
#define ATTR_DIRECTORY 0x1
#define ATTR_HIDDEN 0x20
#define ATTR_LINK 0x40
#define ATTR_OWNER_READ 0x10000

static jclass clsFileInfo, clsFileInfoEx, clsPrincipal, clsUrlEx, clsInteger, clsString;
static jmethodID ctorFileInfoEx, ctorPrincipal, ctorUrlEx, ctorInteger, ctorString;
static jmethodID midBytesTransferred, midIsCanceled, midGetBytes;
static jstring utf8;

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

static void throwIO(JNIEnv *env, int err)
{
	throwNew(env, "java/io/IOException", strerror(err));
}

/* a global reference to the class, or NULL with IllegalStateException pending */
static jclass findClass(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	if (local == NULL) {
		(*env)->ExceptionClear(env);
		throwNew(env, "java/lang/IllegalStateException", name);
		return NULL;
	}
	return (jclass) (*env)->NewGlobalRef(env, local);
}

static jmethodID findMethod(JNIEnv *env, jclass cls, const char *name, const char *signature)
{
	jmethodID mid;
	if (cls == NULL)
		return NULL;
	mid = (*env)->GetMethodID(env, cls, name, signature);
	if (mid == NULL) {
		(*env)->ExceptionClear(env);
		throwNew(env, "java/lang/IllegalStateException", name);
	}
	return mid;
}

JNIEXPORT void JNICALL FN(nInitStatic)(JNIEnv *env, jobject self)
{
	jclass syncMonitor, monitor;
	if ((clsFileInfo = findClass(env, "com/norvabex/io/FileInfo")) == NULL
			|| (clsFileInfoEx = findClass(env, "com/norvabex/io/FileInfoEx")) == NULL
			|| (ctorFileInfoEx = findMethod(env, clsFileInfoEx, "<init>",
					"(Ljava/lang/String;IJJJJLjava/lang/Object;Ljava/lang/Object;)V")) == NULL
			|| (clsPrincipal = findClass(env, "com/norvabex/io/Principal")) == NULL
			|| (ctorPrincipal = findMethod(env, clsPrincipal, "<init>", "(Ljava/lang/String;Ljava/lang/Object;)V")) == NULL
			|| (clsUrlEx = findClass(env, "com/norvabex/io/UrlEx")) == NULL
			|| (ctorUrlEx = findMethod(env, clsUrlEx, "<init>", "(Ljava/lang/String;J)V")) == NULL
			|| (clsInteger = findClass(env, "java/lang/Integer")) == NULL
			|| (ctorInteger = findMethod(env, clsInteger, "<init>", "(I)V")) == NULL
			|| (clsString = findClass(env, "java/lang/String")) == NULL
			|| (ctorString = findMethod(env, clsString, "<init>", "([BLjava/lang/String;)V")) == NULL
			|| (midGetBytes = findMethod(env, clsString, "getBytes", "(Ljava/lang/String;)[B")) == NULL
			|| (utf8 = (jstring) (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"))) == NULL
			|| (syncMonitor = findClass(env, "com/norvabex/interfaces/ISyncProgressMonitor")) == NULL
			|| (midBytesTransferred = findMethod(env, syncMonitor, "bytesTransferred", "(J)Z")) == NULL
			|| (monitor = findClass(env, "org/eclipse/core/runtime/IProgressMonitor")) == NULL)
		return;
	midIsCanceled = findMethod(env, monitor, "isCanceled", "()Z");
}

/* true when the monitor asks to stop or an exception is pending */
static int isCanceled(JNIEnv *env, jobject monitor)
{
	return (*env)->ExceptionCheck(env)
			|| (monitor != NULL && ((*env)->CallBooleanMethod(env, monitor, midIsCanceled) || (*env)->ExceptionCheck(env)));
}

/* the string's standard UTF-8 bytes, as Linux stores names, ended by NUL; to free() */
static char *toUtf8(JNIEnv *env, jstring string)
{
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, string, midGetBytes, utf8);
	jsize length = bytes != NULL ? (*env)->GetArrayLength(env, bytes) : 0;
	char *chars = malloc((size_t) length + 1);
	if (bytes != NULL)
		(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) chars);
	chars[length] = '\0';
	return chars;
}

/* a String of standard UTF-8 bytes ended by NUL */
static jstring fromUtf8(JNIEnv *env, const char *chars)
{
	jsize length = (jsize) strlen(chars);
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	if (bytes == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) chars);
	return (jstring) (*env)->NewObject(env, clsString, ctorString, bytes, utf8);
}

/* false when the monitor asks to stop */
static int reportBytes(JNIEnv *env, jobject monitor, jlong bytes)
{
	if (monitor == NULL)
		return 1;
	return (*env)->CallBooleanMethod(env, monitor, midBytesTransferred, bytes) && !(*env)->ExceptionCheck(env);
}

static jlong toMs(struct timespec t)
{
	return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static struct timespec fromMs(jlong ms)
{
	struct timespec t;
	t.tv_sec = ms / 1000;
	t.tv_nsec = (ms % 1000) * 1000000;
	return t;
}

static jobject newInteger(JNIEnv *env, int value)
{
	return (*env)->NewObject(env, clsInteger, ctorInteger, (jint) value);
}

/* FileInfoEx of the path, NULL with errno set when lstat fails */
static jobject fileInfo(JNIEnv *env, const char *path, const char *name, jstring jname)
{
	struct stat st;
	jint attributes = 0;
	int i;
	if (lstat(path, &st) != 0)
		return NULL;
	if (S_ISDIR(st.st_mode))
		attributes |= ATTR_DIRECTORY;
	if (S_ISLNK(st.st_mode))
		attributes |= ATTR_LINK;
	if (name[0] == '.')
		attributes |= ATTR_HIDDEN;
	for (i = 0; i < 9; i++)
		if (st.st_mode & (S_IRUSR >> i))
			attributes |= ATTR_OWNER_READ << i;
	if (jname == NULL)
		jname = fromUtf8(env, name);
	return (*env)->NewObject(env, clsFileInfoEx, ctorFileInfoEx, jname, attributes,
			(jlong) (S_ISDIR(st.st_mode) ? 0 : st.st_size), toMs(st.st_mtim), toMs(st.st_atim), (jlong) 0,
			newInteger(env, st.st_uid), newInteger(env, st.st_gid));
}

JNIEXPORT jobject JNICALL FN(nGetFileInfo)(JNIEnv *env, jobject self, jstring jpath, jstring jfilter, jint flags)
{
	char *path = toUtf8(env, jpath);
	char *name = toUtf8(env, jfilter);
	jobject info = fileInfo(env, path, name, jfilter);
	int err = errno;
	free(path);
	free(name);
	if (info == NULL && err != ENOENT && !(*env)->ExceptionCheck(env))
		throwIO(env, err);
	return info;
}

JNIEXPORT jobjectArray JNICALL FN(nListFileInfos)(JNIEnv *env, jobject self, jstring jpath, jint flags, jobject monitor, jint chunkSize)
{
	char *path = toUtf8(env, jpath);
	DIR *dir = opendir(path);
	jobject *infos = NULL;
	jobjectArray result = NULL;
	size_t count = 0, capacity = 0, i;
	struct dirent *entry;
	char child[PATH_MAX];

	if (dir != NULL) {
		while ((entry = readdir(dir)) != NULL && !isCanceled(env, monitor)) {
			jobject info;
			if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
				continue;
			snprintf(child, sizeof child, "%s%s", path, entry->d_name);
			(*env)->PushLocalFrame(env, 8);
			info = (*env)->PopLocalFrame(env, fileInfo(env, child, entry->d_name, NULL));
			if (info == NULL)
				continue; /* removed since readdir */
			if (count == capacity) {
				capacity = capacity ? capacity * 2 : 64;
				infos = realloc(infos, capacity * sizeof *infos);
			}
			infos[count++] = (*env)->NewGlobalRef(env, info);
			(*env)->DeleteLocalRef(env, info);
		}
		closedir(dir);
		if (!(*env)->ExceptionCheck(env))
			result = (*env)->NewObjectArray(env, (jsize) count, clsFileInfo, NULL);
		for (i = 0; i < count; i++) {
			if (result != NULL)
				(*env)->SetObjectArrayElement(env, result, (jsize) i, infos[i]);
			(*env)->DeleteGlobalRef(env, infos[i]);
		}
		free(infos);
	}
	free(path);
	return result;
}

JNIEXPORT void JNICALL FN(nSetFileInfo)(JNIEnv *env, jobject self, jstring jpath, jint mask,
		jlong lastModified, jlong lastAccessed, jlong created, jint attributes)
{
	char *path = toUtf8(env, jpath);
	struct timespec times[2];
	int err = 0, i;
	mode_t mode = 0;

	if (mask & 0x1) {
		for (i = 0; i < 9; i++)
			if (attributes & (ATTR_OWNER_READ << i))
				mode |= S_IRUSR >> i;
		if (chmod(path, mode) != 0)
			err = errno;
	}
	if (!err && (mask & 0xc)) {
		times[0].tv_sec = 0;
		times[0].tv_nsec = UTIME_OMIT;
		times[1] = times[0];
		if (mask & 0x8)
			times[0] = fromMs(lastAccessed);
		if (mask & 0x4)
			times[1] = fromMs(lastModified);
		if (utimensat(AT_FDCWD, path, times, 0) != 0)
			err = errno;
	}
	free(path);
	if (err)
		throwIO(env, err);
}

JNIEXPORT jboolean JNICALL FN(nCompareByteByByte)(JNIEnv *env, jobject self, jstring jpath1, jstring jpath2, jobject monitor)
{
	char *path1 = toUtf8(env, jpath1);
	char *path2 = toUtf8(env, jpath2);
	int fd1 = open(path1, O_RDONLY), fd2 = fd1 < 0 ? -1 : open(path2, O_RDONLY);
	int err = errno;
	jboolean equal = JNI_FALSE;
	struct stat st1, st2;
	static __thread char buffer1[CHUNK], buffer2[CHUNK];

	free(path1);
	free(path2);
	if (fd1 >= 0 && fd2 >= 0 && fstat(fd1, &st1) == 0 && fstat(fd2, &st2) == 0 && st1.st_size == st2.st_size) {
		for (;;) {
			ssize_t n = read(fd1, buffer1, CHUNK), m = 0, k;
			if (n < 0 || isCanceled(env, monitor))
				break;
			while (m < n && (k = read(fd2, buffer2 + m, n - m)) > 0)
				m += k;
			if (m != n || memcmp(buffer1, buffer2, n) != 0)
				break;
			if (n == 0) {
				equal = JNI_TRUE;
				break;
			}
		}
	}
	if (fd1 >= 0)
		close(fd1);
	if (fd2 >= 0)
		close(fd2);
	if (fd1 < 0 || fd2 < 0)
		throwIO(env, err);
	return equal;
}

/* copies the bytes, then the permissions and the modified time; -1 with errno set on failure */
static jlong copyFile(JNIEnv *env, const char *src, const char *dst, jobject monitor)
{
	static __thread char buffer[CHUNK];
	struct stat st;
	struct timespec times[2];
	jlong total = 0;
	ssize_t n;
	int in = open(src, O_RDONLY), out, err;

	if (in < 0)
		return -1;
	if (fstat(in, &st) != 0 || (out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, st.st_mode & 0777)) < 0) {
		err = errno;
		close(in);
		errno = err;
		return -1;
	}
	while ((n = read(in, buffer, CHUNK)) > 0) {
		ssize_t written = 0, k;
		while (written < n && (k = write(out, buffer + written, n - written)) > 0)
			written += k;
		if (written < n) {
			n = -1;
			break;
		}
		total += n;
		if (!reportBytes(env, monitor, n))
			break;
	}
	err = errno;
	if (n >= 0) {
		times[0].tv_sec = 0;
		times[0].tv_nsec = UTIME_OMIT;
		times[1] = st.st_mtim;
		fchmod(out, st.st_mode & 07777);
		futimens(out, times);
	}
	close(in);
	close(out);
	errno = err;
	return n < 0 ? -1 : total;
}

JNIEXPORT jlong JNICALL FN(nCopyFileCallback)(JNIEnv *env, jobject self, jstring jsrc, jstring jdst, jint flags, jobject monitor)
{
	char *src = toUtf8(env, jsrc);
	char *dst = toUtf8(env, jdst);
	jlong copied = copyFile(env, src, dst, monitor);
	int err = errno;
	free(src);
	free(dst);
	if (copied < 0 && !(*env)->ExceptionCheck(env))
		throwIO(env, err);
	return copied;
}

JNIEXPORT jlong JNICALL FN(nMoveFileCallback)(JNIEnv *env, jobject self, jstring jsrc, jstring jdst, jint flags, jobject monitor)
{
	char *src = toUtf8(env, jsrc);
	char *dst = toUtf8(env, jdst);
	struct stat st;
	jlong moved = -1;

	if (lstat(src, &st) == 0) {
		if (rename(src, dst) == 0) {
			moved = st.st_size;
			reportBytes(env, monitor, moved);
		} else if (errno == EXDEV && (moved = copyFile(env, src, dst, monitor)) >= 0 && unlink(src) != 0) {
			moved = -1;
		}
	}
	free(src);
	free(dst);
	return moved;
}

JNIEXPORT void JNICALL FN(nCreateSymbolicLink)(JNIEnv *env, jobject self, jstring jpath, jstring jtarget, jboolean isDirectory)
{
	char *path = toUtf8(env, jpath);
	char *target = toUtf8(env, jtarget);
	int result = symlink(target, path), err = errno;
	free(path);
	free(target);
	if (result != 0)
		throwIO(env, err);
}

JNIEXPORT jstring JNICALL FN(nReadSymbolicLink)(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = toUtf8(env, jpath);
	char target[PATH_MAX];
	ssize_t n = readlink(path, target, sizeof target - 1);
	int err = errno;
	free(path);
	if (n < 0) {
		throwIO(env, err);
		return NULL;
	}
	target[n] = '\0';
	return fromUtf8(env, target);
}

/* the name of a String id, to free(), or NULL for an Integer id */
static char *idName(JNIEnv *env, jobject id)
{
	return (*env)->IsInstanceOf(env, id, clsString) ? toUtf8(env, (jstring) id) : NULL;
}

JNIEXPORT jobject JNICALL FN(nGetUser)(JNIEnv *env, jobject self, jobject id, jint uid)
{
	char *name = idName(env, id);
	struct passwd *pw;
	errno = 0;
	pw = name != NULL ? getpwnam(name) : getpwuid((uid_t) uid);
	free(name);
	if (pw == NULL) {
		throwNew(env, "java/io/IOException", errno ? strerror(errno) : "Unknown user");
		return NULL;
	}
	return (*env)->NewObject(env, clsPrincipal, ctorPrincipal, fromUtf8(env, pw->pw_name), newInteger(env, pw->pw_uid));
}

JNIEXPORT jobject JNICALL FN(nGetGroup)(JNIEnv *env, jobject self, jobject id, jint gid)
{
	char *name = idName(env, id);
	struct group *gr;
	errno = 0;
	gr = name != NULL ? getgrnam(name) : getgrgid((gid_t) gid);
	free(name);
	if (gr == NULL) {
		throwNew(env, "java/io/IOException", errno ? strerror(errno) : "Unknown group");
		return NULL;
	}
	return (*env)->NewObject(env, clsPrincipal, ctorPrincipal, fromUtf8(env, gr->gr_name), newInteger(env, gr->gr_gid));
}

/* On Linux a URL is the canonical path, kept by the native pointer, and its bookmark the path's bytes. */
static jobject newUrl(JNIEnv *env, const char *path)
{
	char *canonical = realpath(path, NULL);
	jobject url;
	if (canonical == NULL) {
		throwIO(env, errno);
		return NULL;
	}
	url = (*env)->NewObject(env, clsUrlEx, ctorUrlEx, fromUtf8(env, canonical), (jlong) (intptr_t) canonical);
	if (url == NULL)
		free(canonical);
	return url;
}

JNIEXPORT jobject JNICALL FN(nUrlFromPath)(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = toUtf8(env, jpath);
	jobject url = newUrl(env, path);
	free(path);
	return url;
}

JNIEXPORT jobject JNICALL FN(nUrlFromBookmark)(JNIEnv *env, jobject self, jbyteArray bookmark)
{
	jsize length = (*env)->GetArrayLength(env, bookmark);
	char *path = malloc((size_t) length + 1);
	jobject url;
	(*env)->GetByteArrayRegion(env, bookmark, 0, length, (jbyte *) path);
	path[length] = '\0';
	url = newUrl(env, path);
	free(path);
	return url;
}

JNIEXPORT jbyteArray JNICALL FN(nUrlToBookmark)(JNIEnv *env, jobject self, jlong url)
{
	const char *path = (const char *) (intptr_t) url;
	jsize length = (jsize) strlen(path);
	jbyteArray bookmark = (*env)->NewByteArray(env, length);
	if (bookmark != NULL)
		(*env)->SetByteArrayRegion(env, bookmark, 0, length, (const jbyte *) path);
	return bookmark;
}

JNIEXPORT jboolean JNICALL FN(nAllowSecureAccess)(JNIEnv *env, jobject self, jlong url, jboolean key)
{
	/* Linux has no sandbox: access is allowed where the path is accessible */
	return access((const char *) (intptr_t) url, F_OK) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nUrlRelease)(JNIEnv *env, jobject self, jlong url)
{
	free((void *) (intptr_t) url);
}

JNIEXPORT void JNICALL FN(nUrlDeleteBookmark)(JNIEnv *env, jobject self, jlong url)
{
	/* a Linux bookmark is the path itself: nothing to delete */
}
