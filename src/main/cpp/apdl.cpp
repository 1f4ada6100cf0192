/*
 * libapdl: the native engine of com.garsatro.downloadlibrary.APDL.
 *
 * Requests (assets and plain downloads) wait in a priority queue (higher priority first, FIFO
 * within a priority) served by worker threads, which download with libcurl and call the Java
 * callbacks. Assets, keyed by (asset name, fingerprint), go through a memory cache (LRU of
 * bytes sized from APDL.getHeapSize()) and, when init's path is not "", a disk cache:
 *   <path>/apdl/<encoded asset name>/<fingerprint>/<file name of the asset>   the bytes
 *   <path>/apdl/<encoded asset name>/<fingerprint>/.content-type              its Content-Type
 * Files are written to a temporary name and then renamed, so a stored file is complete.
 * cleanup() bumps an epoch: queued requests get ABORTED, and the workers of the former epoch abort
 * their transfer (ABORTED within about a second, from the worker) and end; init() starts new ones.
 */
#include <jni.h>
#include <curl/curl.h>

#include <dirent.h>
#include <ftw.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <condition_variable>
#include <cstdio>
#include <deque>
#include <list>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <unordered_map>
#include <vector>

namespace {

// Values shared with the Java side: AssetStatus, AssetError, HttpMethod and AssetPriority.
enum { STATUS_DOWNLOADED = 0, STATUS_MEMORY = 1, STATUS_DISK = 2 };
enum {
    ERR_ABORTED = 1, ERR_NETWORK = 2, ERR_BAD_REQUEST = 3, ERR_SERVER = 4, ERR_NO_CONNECTION = 6,
    ERR_TIMEOUT = 7, ERR_MEMORY = 8, ERR_UNSPECIFIED = 9
};
enum { HTTP_GET = 0, HTTP_POST = 1, HTTP_PUT = 2, HTTP_DELETE = 3 };
const int PRIORITY_NORMAL = 5;

const char *const TYPE_FILE = ".content-type";

typedef std::vector<std::pair<std::string, std::string>> Headers;

// ---------------------------------------------------------------------------------------------
// JNI classes and methods, looked up once in JNI_OnLoad (worker threads cannot FindClass app
// classes: they would search the system class loader).

JavaVM *gVm = nullptr;

struct {
    jclass apdl;
    jmethodID getHeapSize, getPathToSSLcert;
    jmethodID assetReady, assetError, assetProgress;
    jmethodID downloadReady, downloadError, downloadProgress;
    jmethodID getBytes, toString;
    jmethodID entrySet, iterator, hasNext, next, getKey, getValue;
} J;

/** The UTF-8 bytes of a Java string ("" for null). */
std::string str(JNIEnv *env, jstring s) {
    if (s == nullptr)
        return "";
    jstring charset = env->NewStringUTF("UTF-8");
    jbyteArray bytes = (jbyteArray) env->CallObjectMethod(s, J.getBytes, charset);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        bytes = nullptr;
    }
    env->DeleteLocalRef(charset);
    std::string out;
    if (bytes == nullptr)
        return out;
    out.resize(env->GetArrayLength(bytes));
    env->GetByteArrayRegion(bytes, 0, out.size(), (jbyte *) &out[0]);
    env->DeleteLocalRef(bytes);
    return out;
}

/** A Java string of an ASCII text from the network (other bytes become '?'), null when empty. */
jstring jstr(JNIEnv *env, std::string s) {
    if (s.empty())
        return nullptr;
    for (char &c : s)
        if ((unsigned char) c == 0 || (unsigned char) c > 126)
            c = '?';
    return env->NewStringUTF(s.c_str());
}

/** A new byte[] with the given bytes, or null with a pending OutOfMemoryError. */
jbyteArray newBytes(JNIEnv *env, const std::string &data) {
    jbyteArray a = env->NewByteArray(data.size());
    if (a != nullptr)
        env->SetByteArrayRegion(a, 0, data.size(), (const jbyte *) data.data());
    return a;
}

/** Adds a header or replaces the one of the same name. */
void setHeader(Headers &headers, const std::string &name, const std::string &value) {
    for (auto &h : headers)
        if (strcasecmp(h.first.c_str(), name.c_str()) == 0) {
            h.second = value;
            return;
        }
    headers.emplace_back(name, value);
}

/** o.m() for an Object method; null when o is null, or when it throws (the exception stays pending). */
jobject call(JNIEnv *env, jobject o, jmethodID m) {
    if (o == nullptr || env->ExceptionCheck())
        return nullptr;
    jobject result = env->CallObjectMethod(o, m);
    return env->ExceptionCheck() ? nullptr : result;
}

/** The entries of a java.util.Map, or nothing for null; an exception of the map stays pending. */
Headers mapHeaders(JNIEnv *env, jobject map) {
    Headers out;
    jobject set = call(env, map, J.entrySet), it = call(env, set, J.iterator);
    while (it != nullptr && !env->ExceptionCheck() && env->CallBooleanMethod(it, J.hasNext) && !env->ExceptionCheck()) {
        jobject entry = call(env, it, J.next), key = call(env, entry, J.getKey), value = call(env, entry, J.getValue);
        jstring k = (jstring) call(env, key, J.toString), v = (jstring) call(env, value, J.toString);
        if (k != nullptr && v != nullptr)
            setHeader(out, str(env, k), str(env, v));
        for (jobject o : {entry, key, value, (jobject) k, (jobject) v})
            env->DeleteLocalRef(o);
    }
    env->DeleteLocalRef(it);
    env->DeleteLocalRef(set);
    return out;
}

// ---------------------------------------------------------------------------------------------
// Requests

struct Request {
    int id = 0;
    int priority = PRIORITY_NORMAL;
    int epoch = 0;              // gEpoch when it started; cleanup() changes gEpoch to abort it
    bool isDownload = false;    // downloadUrl (no cache) rather than an asset
    bool global = true;         // the Java references are global refs (asynchronous request)
    bool force = false, prefetch = false, hasBody = false;
    jstring jkey = nullptr;     // the asset name, echoed to the callbacks
    std::string key, url, body, mime;
    int fingerprint = 0, method = HTTP_GET;
    Headers headers;
    jobject ready = nullptr, error = nullptr, progress = nullptr;
    JNIEnv *env = nullptr;      // of the thread running it
    int lastPercent = -1;
};

struct Response {
    CURLcode code = CURLE_OK;
    long status = 0;
    std::string body, type, error;

    bool ok() const { return code == CURLE_OK && status >= 200 && status < 300; }
};

std::mutex gLock;               // guards what follows
std::condition_variable gWake;
std::map<int, std::deque<Request *>> gQueue;  // priority -> requests in arrival order
bool gRunning = false;          // workers of the current epoch exist
std::string gDiskRoot;          // "<path>/apdl", or "" without disk cache
std::string gCaFile;
Headers gGlobalHeaders;

std::atomic<int> gEpoch(0), gNextId(1), gTempId(0);

/** Deletes the global references of an asynchronous request, then the request. */
void release(JNIEnv *env, Request *r) {
    if (r->global) {
        for (jobject o : {(jobject) r->jkey, r->ready, r->error, r->progress})
            if (o != nullptr)
                env->DeleteGlobalRef(o);
    }
    delete r;
}

/** Called after each up-call: a worker thread cannot throw to anyone, so it reports and clears. */
void checkException(JNIEnv *env, const Request *r) {
    if (r->global && env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

void deliverError(JNIEnv *env, Request *r, const std::string *body, int code, const std::string &msg,
                  long httpStatus, const std::string &type) {
    if (r->error == nullptr)
        return;
    jbyteArray data = body ? newBytes(env, *body) : nullptr;
    if (body && data == nullptr)
        env->ExceptionClear();
    jstring jmsg = jstr(env, msg), jtype = jstr(env, type);
    if (r->isDownload)
        env->CallVoidMethod(r->error, J.downloadError, data, code, jmsg, (jint) httpStatus, jtype);
    else
        env->CallVoidMethod(r->error, J.assetError, r->id, r->jkey, r->fingerprint, data, code, jmsg,
                            (jint) httpStatus, jtype);
    checkException(env, r);
    env->DeleteLocalRef(data);
    env->DeleteLocalRef(jmsg);
    env->DeleteLocalRef(jtype);
}

void deliverError(JNIEnv *env, Request *r, const Response &res) {
    if (res.code != CURLE_OK) {
        int code;
        switch (res.code) {
            case CURLE_ABORTED_BY_CALLBACK: code = ERR_ABORTED; break;
            case CURLE_OPERATION_TIMEDOUT: code = ERR_TIMEOUT; break;
            case CURLE_COULDNT_RESOLVE_PROXY:
            case CURLE_COULDNT_RESOLVE_HOST:
            case CURLE_COULDNT_CONNECT: code = ERR_NO_CONNECTION; break;
            case CURLE_OUT_OF_MEMORY:
            case CURLE_WRITE_ERROR: code = ERR_MEMORY; break;
            default: code = ERR_NETWORK; break;
        }
        deliverError(env, r, nullptr, code, res.error, 0, "");
    } else {
        int code = res.status >= 500 ? ERR_SERVER : res.status >= 400 ? ERR_BAD_REQUEST : ERR_UNSPECIFIED;
        deliverError(env, r, &res.body, code, "HTTP status " + std::to_string(res.status), res.status, res.type);
    }
}

/** Calls the ready callback; data null gives a null byte[] to assets and an empty one to downloads. */
void deliverReady(JNIEnv *env, Request *r, const std::string *data, int status, long httpStatus,
                  const std::string &type) {
    if (r->ready == nullptr)
        return;
    jbyteArray bytes = nullptr;
    if (data != nullptr || r->isDownload) {
        bytes = newBytes(env, data ? *data : std::string());
        if (bytes == nullptr) {
            env->ExceptionClear();
            deliverError(env, r, nullptr, ERR_MEMORY, "Out of memory", 0, type);
            return;
        }
    }
    jstring jtype = jstr(env, type);
    if (r->isDownload)
        env->CallVoidMethod(r->ready, J.downloadReady, bytes, (jint) httpStatus, jtype);
    else
        env->CallVoidMethod(r->ready, J.assetReady, r->id, r->jkey, r->fingerprint, bytes, status,
                            (jint) httpStatus, jtype);
    checkException(env, r);
    env->DeleteLocalRef(bytes);
    env->DeleteLocalRef(jtype);
}

void enqueue(Request *r) {
    {
        std::lock_guard<std::mutex> l(gLock);
        gQueue[r->priority].push_back(r);
    }
    gWake.notify_one();
}

// ---------------------------------------------------------------------------------------------
// Memory cache

struct Cached {
    std::string key;
    int fingerprint;
    std::string data, type;
};
typedef std::shared_ptr<const Cached> CachedPtr;

/** LRU of assets, bounded by the total size of their bytes. */
class MemoryCache {
public:
    void setCapacity(size_t bytes) {
        std::lock_guard<std::mutex> l(mLock);
        mCapacity = bytes;
        trim();
    }

    CachedPtr get(const std::string &key, int fingerprint) {
        std::lock_guard<std::mutex> l(mLock);
        auto it = mIndex.find(id(key, fingerprint));
        if (it == mIndex.end())
            return nullptr;
        mEntries.splice(mEntries.begin(), mEntries, it->second);
        return *it->second;
    }

    void put(const CachedPtr &e) {
        std::lock_guard<std::mutex> l(mLock);
        std::string k = id(e->key, e->fingerprint);
        auto it = mIndex.find(k);
        if (it != mIndex.end())
            erase(it->second);
        if (e->data.size() > mCapacity)
            return;
        mEntries.push_front(e);
        mIndex[k] = mEntries.begin();
        mSize += e->data.size();
        trim();
    }

    /** Drops every entry for which pred(entry) is true. */
    template<class Pred>
    void removeIf(Pred pred) {
        std::lock_guard<std::mutex> l(mLock);
        for (auto it = mEntries.begin(); it != mEntries.end();)
            it = pred(**it) ? erase(it) : std::next(it);
    }

    void clear() { removeIf([](const Cached &) { return true; }); }

private:
    typedef std::list<CachedPtr>::iterator Iterator;

    static std::string id(const std::string &key, int fingerprint) {
        return std::to_string(fingerprint) + "/" + key;
    }

    Iterator erase(Iterator it) {
        mSize -= (*it)->data.size();
        mIndex.erase(id((*it)->key, (*it)->fingerprint));
        return mEntries.erase(it);
    }

    void trim() {
        while (mSize > mCapacity && !mEntries.empty())
            erase(std::prev(mEntries.end()));
    }

    std::mutex mLock;
    std::list<CachedPtr> mEntries;  // most recently used first
    std::unordered_map<std::string, Iterator> mIndex;
    size_t mSize = 0, mCapacity = 0;
};

MemoryCache gMemory;

// ---------------------------------------------------------------------------------------------
// Disk cache

bool isNameChar(unsigned char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
}

/** The directory name of an asset name: percent-encoded, shortened with a hash when too long. */
std::string encodeKey(const std::string &key) {
    static const char HEX[] = "0123456789ABCDEF";
    std::string out;
    for (unsigned char c : key) {
        if (isNameChar(c)) {
            out += c;
        } else {
            out += '%';
            out += HEX[c >> 4];
            out += HEX[c & 15];
        }
    }
    if (out.empty())
        return "~";
    if (out.size() > 200) {
        unsigned long long hash = 1469598103934665603ULL;  // FNV-1a
        for (unsigned char c : key)
            hash = (hash ^ c) * 1099511628211ULL;
        char buf[17];
        snprintf(buf, sizeof buf, "%016llx", hash);
        out = out.substr(0, 150) + "~" + buf;
    }
    return out;
}

/** The stored file name: the last segment of the asset name, keeping its extension. */
std::string fileName(const std::string &key) {
    std::string name = key.substr(key.find_last_of('/') + 1);
    name = name.substr(0, name.find_first_of("?#"));
    for (char &c : name)
        if (!isNameChar(c) && c != '.')
            c = '_';
    if (name.size() > 100)
        name = name.substr(name.size() - 100);
    if (name.empty() || name[0] == '.')
        name = "asset" + name;
    return name;
}

std::string entryDir(const std::string &root, const std::string &key, int fingerprint) {
    return root + "/" + encodeKey(key) + "/" + std::to_string(fingerprint);
}

std::string entryFile(const std::string &root, const std::string &key, int fingerprint) {
    return entryDir(root, key, fingerprint) + "/" + fileName(key);
}

bool makeDirs(const std::string &path) {
    for (size_t i = path.find('/', 1); ; i = path.find('/', i + 1)) {
        std::string dir = path.substr(0, i);
        if (mkdir(dir.c_str(), 0700) != 0 && errno != EEXIST)
            return false;
        if (i == std::string::npos)
            return true;
    }
}

void removeTree(const std::string &path) {
    nftw(path.c_str(), [](const char *p, const struct stat *, int, struct FTW *) { return remove(p); },
         16, FTW_DEPTH | FTW_PHYS);
}

bool readFile(const std::string &path, std::string &out) {
    FILE *f = fopen(path.c_str(), "rb");
    if (f == nullptr)
        return false;
    out.clear();
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0)
        out.append(buf, n);
    bool ok = !ferror(f);
    fclose(f);
    return ok;
}

/** Writes a file through a temporary file in the same directory, then renames it. */
bool writeFile(const std::string &path, const std::string &data) {
    std::string tmp = path.substr(0, path.find_last_of('/')) + "/.tmp-" + std::to_string(getpid()) + "-" +
                      std::to_string(gTempId++);
    FILE *f = fopen(tmp.c_str(), "wb");
    if (f == nullptr)
        return false;
    bool ok = fwrite(data.data(), 1, data.size(), f) == data.size();
    ok = fclose(f) == 0 && ok;
    if (ok && rename(tmp.c_str(), path.c_str()) == 0)
        return true;
    unlink(tmp.c_str());
    return false;
}

/** Stores an asset; its other fingerprints are deleted (memory included). */
bool diskStore(const std::string &root, const Cached &e) {
    std::string dir = entryDir(root, e.key, e.fingerprint);
    if (!makeDirs(dir) || !writeFile(dir + "/" + TYPE_FILE, e.type)
        || !writeFile(dir + "/" + fileName(e.key), e.data))
        return false;
    std::string keyDir = dir.substr(0, dir.find_last_of('/')), mine = std::to_string(e.fingerprint);
    if (DIR *d = opendir(keyDir.c_str())) {
        while (struct dirent *de = readdir(d)) {
            std::string name = de->d_name;
            if (name != "." && name != ".." && name != mine)
                removeTree(keyDir + "/" + name);
        }
        closedir(d);
    }
    gMemory.removeIf([&e](const Cached &c) { return c.key == e.key && c.fingerprint != e.fingerprint; });
    return true;
}

/** Whether (key, fingerprint) is stored; reads its content type, and its bytes if data != null. */
bool diskLoad(const std::string &root, const std::string &key, int fingerprint, std::string *data,
              std::string &type) {
    std::string file = entryFile(root, key, fingerprint);
    if (data != nullptr ? !readFile(file, *data) : access(file.c_str(), F_OK) != 0)
        return false;
    readFile(entryDir(root, key, fingerprint) + "/" + TYPE_FILE, type);
    return true;
}

std::string diskRoot() {
    std::lock_guard<std::mutex> l(gLock);
    return gDiskRoot;
}

// ---------------------------------------------------------------------------------------------
// Transfers

size_t onData(char *p, size_t size, size_t n, void *body) {
    try {
        static_cast<std::string *>(body)->append(p, size * n);
        return size * n;
    } catch (...) {
        return 0;  // CURLE_WRITE_ERROR
    }
}

int onProgress(void *request, curl_off_t total, curl_off_t now, curl_off_t, curl_off_t) {
    Request *r = static_cast<Request *>(request);
    if (gEpoch != r->epoch)
        return 1;  // cleanup() was called: abort
    int percent = total > 0 ? (int) (now * 100 / total) : -1;
    if (r->progress != nullptr && percent > r->lastPercent) {
        r->lastPercent = percent;
        JNIEnv *env = r->env;
        if (r->isDownload)
            env->CallVoidMethod(r->progress, J.downloadProgress, (jfloat) percent);
        else
            env->CallVoidMethod(r->progress, J.assetProgress, r->id, r->jkey, r->fingerprint, (jfloat) percent);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        }
    }
    return 0;
}

/** Performs the HTTP request of r (global headers, then its own) into res. */
void perform(Request *r, Response &res) {
    Headers headers;
    std::string caFile;
    {
        std::lock_guard<std::mutex> l(gLock);
        headers = gGlobalHeaders;
        caFile = gCaFile;
    }
    for (const auto &h : r->headers)
        setHeader(headers, h.first, h.second);
    bool hasType = std::any_of(headers.begin(), headers.end(), [](const std::pair<std::string, std::string> &h) {
        return strcasecmp(h.first.c_str(), "Content-Type") == 0;
    });
    if (r->hasBody && !hasType && !r->mime.empty())
        headers.emplace_back("Content-Type", r->mime);

    CURL *curl = curl_easy_init();
    if (curl == nullptr) {
        res.code = CURLE_OUT_OF_MEMORY;
        res.error = "curl_easy_init failed";
        return;
    }
    struct curl_slist *list = nullptr;
    for (const auto &h : headers)
        list = curl_slist_append(list, (h.first + ": " + h.second).c_str());
    char error[CURL_ERROR_SIZE] = "";
    curl_easy_setopt(curl, CURLOPT_URL, r->url.c_str());
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, list);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_MAXREDIRS, 10L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 20L);
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L);  // less than 1 byte/s for 30 s: timeout
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, 30L);
    curl_easy_setopt(curl, CURLOPT_ACCEPT_ENCODING, "");
    curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, error);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, onData);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &res.body);
    curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, onProgress);
    curl_easy_setopt(curl, CURLOPT_XFERINFODATA, r);
    if (!caFile.empty())
        curl_easy_setopt(curl, CURLOPT_CAINFO, caFile.c_str());
    if (r->method == HTTP_PUT || r->method == HTTP_DELETE)
        curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, r->method == HTTP_PUT ? "PUT" : "DELETE");
    if (r->hasBody || r->method == HTTP_POST || r->method == HTTP_PUT) {
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, r->body.data());
        curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t) r->body.size());
    }

    res.code = curl_easy_perform(curl);
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &res.status);
    char *type = nullptr;
    if (curl_easy_getinfo(curl, CURLINFO_CONTENT_TYPE, &type) == CURLE_OK && type != nullptr)
        res.type = type;
    res.error = error[0] ? error : curl_easy_strerror(res.code);
    curl_slist_free_all(list);
    curl_easy_cleanup(curl);
}

/** Serves an asset from memory, disk or the network, and calls its callback. */
void runAsset(JNIEnv *env, Request *r) {
    std::string root = diskRoot();
    if (!r->force) {
        CachedPtr hit = r->prefetch ? nullptr : gMemory.get(r->key, r->fingerprint);
        if (hit) {
            deliverReady(env, r, &hit->data, STATUS_MEMORY, 200, hit->type);
            return;
        }
        auto e = std::make_shared<Cached>();
        if (!root.empty() && diskLoad(root, r->key, r->fingerprint, r->prefetch ? nullptr : &e->data, e->type)) {
            if (!r->prefetch) {
                e->key = r->key;
                e->fingerprint = r->fingerprint;
                gMemory.put(e);
            }
            deliverReady(env, r, r->prefetch ? nullptr : &e->data, STATUS_DISK, 200, e->type);
            return;
        }
    }
    Response res;
    perform(r, res);
    if (!res.ok()) {
        deliverError(env, r, res);
        return;
    }
    auto e = std::make_shared<Cached>();
    e->key = r->key;
    e->fingerprint = r->fingerprint;
    e->data.swap(res.body);
    e->type = res.type;
    bool stored = !root.empty() && diskStore(root, *e);
    if (!r->prefetch && (stored || root.empty()))  // what memory serves is on disk too
        gMemory.put(e);
    deliverReady(env, r, r->prefetch ? nullptr : &e->data, STATUS_DOWNLOADED, res.status, e->type);
}

void run(JNIEnv *env, Request *r) {
    r->env = env;
    if (!r->isDownload) {
        runAsset(env, r);
        return;
    }
    Response res;
    perform(r, res);
    if (res.ok())
        deliverReady(env, r, &res.body, STATUS_DOWNLOADED, res.status, res.type);
    else
        deliverError(env, r, res);
}

/** A worker: serves requests until cleanup() ends its epoch. */
void workerLoop(int epoch) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, (char *) "APDL worker", nullptr};
    if (gVm->AttachCurrentThreadAsDaemon((void **) &env, &args) != JNI_OK)
        return;
    for (;;) {
        Request *r;
        {
            std::unique_lock<std::mutex> l(gLock);
            gWake.wait(l, [epoch] { return gEpoch != epoch || !gQueue.empty(); });
            if (gEpoch != epoch)
                break;
            auto highest = std::prev(gQueue.end());
            r = highest->second.front();
            highest->second.pop_front();
            if (highest->second.empty())
                gQueue.erase(highest);
            r->epoch = epoch;
        }
        run(env, r);
        release(env, r);
    }
    gVm->DetachCurrentThread();
}

/** A request for an asset; the Java references become global refs when global is true. */
Request *newAssetRequest(JNIEnv *env, jstring key, jint fingerprint, jstring url, jint method, jboolean force,
                         jobject ready, jobject error, jobject progress, bool global) {
    Request *r = new Request();
    r->id = gNextId++;
    r->global = global;
    r->key = str(env, key);
    r->url = str(env, url);
    r->fingerprint = fingerprint;
    r->method = method;
    r->force = force;
    r->jkey = global ? (jstring) env->NewGlobalRef(key) : key;
    r->ready = global ? env->NewGlobalRef(ready) : ready;
    r->error = global ? env->NewGlobalRef(error) : error;
    r->progress = global ? env->NewGlobalRef(progress) : progress;
    return r;
}

}  // namespace

// ---------------------------------------------------------------------------------------------
// Natives of com.garsatro.downloadlibrary.APDL

#define APDL_NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_garsatro_downloadlibrary_APDL_##name

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *) {
    JNIEnv *env;
    if (vm->GetEnv((void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    gVm = vm;
    curl_global_init(CURL_GLOBAL_DEFAULT);
    auto method = [env](const char *cls, const char *name, const char *sig, bool isStatic = false) -> jmethodID {
        jclass c = env->FindClass(cls);
        if (c == nullptr)
            return nullptr;
        jmethodID m = isStatic ? env->GetStaticMethodID(c, name, sig) : env->GetMethodID(c, name, sig);
        env->DeleteLocalRef(c);
        return m;
    };
    const char *apdl = "com/garsatro/downloadlibrary/APDL";
    J.apdl = (jclass) env->NewGlobalRef(env->FindClass(apdl));
    J.getHeapSize = method(apdl, "getHeapSize", "()J", true);
    J.getPathToSSLcert = method(apdl, "getPathToSSLcert", "()Ljava/lang/String;", true);
    J.assetReady = method("com/garsatro/downloadlibrary/AssetReadyCallback", "_assetReady",
                          "(ILjava/lang/String;I[BIILjava/lang/String;)V");
    J.assetError = method("com/garsatro/downloadlibrary/AssetErrorCallback", "_assetError",
                          "(ILjava/lang/String;I[BILjava/lang/String;ILjava/lang/String;)V");
    J.assetProgress = method("com/garsatro/downloadlibrary/AssetProgressCallback", "_assetProgress",
                             "(ILjava/lang/String;IF)V");
    J.downloadReady = method("com/garsatro/downloadlibrary/DownloadReadyCallback", "_downloadReady",
                             "([BILjava/lang/String;)V");
    J.downloadError = method("com/garsatro/downloadlibrary/DownloadErrorCallback", "_downloadError",
                             "([BILjava/lang/String;ILjava/lang/String;)V");
    J.downloadProgress = method("com/garsatro/downloadlibrary/DownloadProgressCallback", "_downloadProgress",
                                "(F)V");
    J.getBytes = method("java/lang/String", "getBytes", "(Ljava/lang/String;)[B");
    J.toString = method("java/lang/Object", "toString", "()Ljava/lang/String;");
    J.entrySet = method("java/util/Map", "entrySet", "()Ljava/util/Set;");
    J.iterator = method("java/util/Set", "iterator", "()Ljava/util/Iterator;");
    J.hasNext = method("java/util/Iterator", "hasNext", "()Z");
    J.next = method("java/util/Iterator", "next", "()Ljava/lang/Object;");
    J.getKey = method("java/util/Map$Entry", "getKey", "()Ljava/lang/Object;");
    J.getValue = method("java/util/Map$Entry", "getValue", "()Ljava/lang/Object;");
    return env->ExceptionCheck() ? JNI_ERR : JNI_VERSION_1_6;
}

/** Starts the workers (if not running) with the disk cache under path ("" = none). */
APDL_NATIVE(void, init)(JNIEnv *env, jobject, jstring path, jint maxThreads) {
    std::string dir = str(env, path);
    jlong heapMb = env->CallStaticLongMethod(J.apdl, J.getHeapSize);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        heapMb = 0;
    }
    jstring jca = (jstring) env->CallStaticObjectMethod(J.apdl, J.getPathToSSLcert);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        jca = nullptr;
    }
    std::string caFile = str(env, jca);
    if (!caFile.empty() && access(caFile.c_str(), R_OK) != 0)
        caFile.clear();
    gMemory.setCapacity((size_t) (heapMb > 0 ? heapMb : 32) * 1024 * 1024 / 8);

    std::lock_guard<std::mutex> l(gLock);
    gDiskRoot = dir.empty() ? "" : dir + "/apdl";
    gCaFile = caFile;
    if (!gRunning) {
        gRunning = true;
        for (int i = 0; i < std::max(1, (int) maxThreads); i++)
            std::thread(workerLoop, (int) gEpoch).detach();
    }
}

/** Aborts queued and running requests (ABORTED) and ends the workers; init() starts new ones. */
APDL_NATIVE(void, cleanup)(JNIEnv *env, jobject) {
    std::vector<Request *> queued;
    {
        std::lock_guard<std::mutex> l(gLock);
        gRunning = false;
        gEpoch++;
        for (auto &q : gQueue)
            queued.insert(queued.end(), q.second.begin(), q.second.end());
        gQueue.clear();
    }
    gWake.notify_all();
    for (Request *r : queued) {
        deliverError(env, r, nullptr, ERR_ABORTED, "Aborted", 0, "");
        release(env, r);
    }
}

APDL_NATIVE(void, clearCache)(JNIEnv *, jobject) {
    gMemory.clear();
}

APDL_NATIVE(void, clearDiskCache)(JNIEnv *, jobject) {
    std::string root = diskRoot();
    gMemory.clear();
    if (!root.empty())
        removeTree(root);
}

APDL_NATIVE(void, clearDiskCacheKeepingAssets)(JNIEnv *env, jobject, jobjectArray keep) {
    std::set<std::string> keys, dirs;
    for (jsize i = 0, n = keep ? env->GetArrayLength(keep) : 0; i < n; i++) {
        jstring k = (jstring) env->GetObjectArrayElement(keep, i);
        if (k != nullptr) {
            keys.insert(str(env, k));
            dirs.insert(encodeKey(str(env, k)));
        }
        env->DeleteLocalRef(k);
    }
    gMemory.removeIf([&keys](const Cached &c) { return keys.count(c.key) == 0; });
    std::string root = diskRoot();
    if (DIR *d = root.empty() ? nullptr : opendir(root.c_str())) {
        while (struct dirent *de = readdir(d)) {
            std::string name = de->d_name;
            if (name != "." && name != ".." && dirs.count(name) == 0)
                removeTree(root + "/" + name);
        }
        closedir(d);
    }
}

APDL_NATIVE(jint, requestAsset)(JNIEnv *env, jobject, jstring assetName, jint fingerprint, jstring url,
                                jint httpMethod, jobject arc, jobject eCallback, jobject pCallback,
                                jint priorityId, jboolean forceDownload, jboolean isPrefetch) {
    Request *r = newAssetRequest(env, assetName, fingerprint, url, httpMethod, forceDownload, arc, eCallback,
                                 pCallback, true);
    r->priority = priorityId;
    r->prefetch = isPrefetch;
    int id = r->id;
    enqueue(r);
    return id;
}

/** Serves the asset on the calling thread: the callback has been called when this returns. */
APDL_NATIVE(void, requestAssetUsingCallingThread)(JNIEnv *env, jobject, jstring assetName, jint fingerprint,
                                                  jstring url, jint httpMethod, jboolean forceDownload,
                                                  jobject arc, jobject eCallback, jobject pCallback) {
    Request *r = newAssetRequest(env, assetName, fingerprint, url, httpMethod, forceDownload, arc, eCallback,
                                 pCallback, false);
    r->epoch = gEpoch;
    run(env, r);
    release(env, r);
}

APDL_NATIVE(void, changeAssetPriority)(JNIEnv *, jobject, jint queueId, jint newPriorityId) {
    std::lock_guard<std::mutex> l(gLock);
    for (auto &q : gQueue) {
        auto it = std::find_if(q.second.begin(), q.second.end(), [queueId](Request *r) { return r->id == queueId; });
        if (it != q.second.end()) {
            Request *r = *it;
            int oldPriority = q.first;
            q.second.erase(it);
            if (q.second.empty())
                gQueue.erase(oldPriority);
            r->priority = newPriorityId;
            gQueue[newPriorityId].push_back(r);
            return;
        }
    }
}

APDL_NATIVE(void, changePriorityToCurrentQueue)(JNIEnv *, jobject, jint fromReq, jint toReq) {
    std::lock_guard<std::mutex> l(gLock);
    auto from = gQueue.find(fromReq);
    if (fromReq == toReq || from == gQueue.end())
        return;
    std::deque<Request *> moved;
    moved.swap(from->second);
    gQueue.erase(from);
    for (Request *r : moved) {
        r->priority = toReq;
        gQueue[toReq].push_back(r);
    }
}

APDL_NATIVE(void, downloadUrl)(JNIEnv *env, jobject, jstring url, jint httpMethod, jstring postData,
                               jstring mimeType, jobject requestHeaders, jobject draCallback, jobject deCallback,
                               jobject dProgressCallback) {
    Headers headers = mapHeaders(env, requestHeaders);
    if (env->ExceptionCheck())
        return;  // the map threw: let the caller see it
    Request *r = new Request();
    r->id = gNextId++;
    r->isDownload = true;
    r->url = str(env, url);
    r->method = httpMethod;
    r->hasBody = postData != nullptr;
    r->body = str(env, postData);
    r->mime = str(env, mimeType);
    r->headers = headers;
    r->ready = env->NewGlobalRef(draCallback);
    r->error = env->NewGlobalRef(deCallback);
    r->progress = env->NewGlobalRef(dProgressCallback);
    enqueue(r);
}

/** The path of the complete stored copy of (assetName, fingerprint), or null. */
APDL_NATIVE(jstring, getStoredAssetPath)(JNIEnv *env, jobject, jstring assetName, jint fingerprint) {
    std::string root = diskRoot();
    if (root.empty() || assetName == nullptr)
        return nullptr;
    std::string file = entryFile(root, str(env, assetName), fingerprint);
    return access(file.c_str(), F_OK) == 0 ? env->NewStringUTF(file.c_str()) : nullptr;
}

/** Adds or replaces a header sent with every request; it survives cleanup() and init(). */
APDL_NATIVE(void, addGlobalHeader)(JNIEnv *env, jobject, jstring key, jstring value) {
    if (key == nullptr)
        return;
    std::string k = str(env, key), v = str(env, value);
    std::lock_guard<std::mutex> l(gLock);
    setHeader(gGlobalHeaders, k, v);
}
