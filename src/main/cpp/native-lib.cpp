// native-lib: the MDC client behind vd.samsung.colorexportled.control.SocketConnectManager.
// Plain TCP or TLS over TCP (OpenSSL) to a box or master cabinet at ip:port (1515).
//
// One table of connections serves the whole process: the server ID that connectMDC and
// connectSecureMDC return is the index in that table, and every SocketConnectManager instance
// sends through it. closeSecureMDC closes every connection in the table.
//
// The third/fourth int argument is DataManager.isIPv6(): 0 connects over IPv4, 1 over IPv6
// (IPv4-mapped addresses such as ::ffff:127.0.0.1 included).
//
// Secure connect, as the box stand-in (stubs/host/standin/BoxStandIn.java) speaks it:
//   1. TCP connect; a box in secure mode sends one greeting byte (> 0) at once: it is read and dropped;
//   2. TLS handshake (the box's certificate is not verified);
//   3. the client sends the auth text as is ("MDCAUTH<<PIN>>", ASCII, no terminator);
//   4. the box answers one byte: 'A' (0x41) accepted, 'N' (0x4E) refused (it then closes).
// A refused PIN or any failure gives a negative server ID.
//
// A reply is read whole: AA FF id len ... chk. For a 0xD2 request the length takes two bytes
// (3-4, big-endian), otherwise one (3); the reply is the header, len bytes and the checksum.
// A connection made with TLS is always spoken over TLS and a plain one plainly, whichever of the
// Secure/Normal send functions is called (Cabinet passes the secure flag on plain connections).
#include <jni.h>

#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <openssl/ssl.h>

#include <cerrno>
#include <cstring>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

namespace {

const int CONNECT_TIMEOUT_MS = 3000;
const int IO_TIMEOUT_S = 5;

struct Conn {
    int fd = -1;
    SSL *ssl = nullptr;
    std::mutex io;  // one request and its reply at a time
    ~Conn() {
        if (ssl) SSL_free(ssl);
        if (fd >= 0) close(fd);
    }
};

std::mutex g_tableMutex;
std::vector<std::shared_ptr<Conn>> g_table;

SSL_CTX *sslContext() {
    static std::once_flag once;
    static SSL_CTX *ctx = nullptr;
    std::call_once(once, [] {
        ctx = SSL_CTX_new(TLS_client_method());
        if (ctx) SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, nullptr);
    });
    return ctx;
}

// TCP connect with a timeout; read/write timeouts set on the socket. Returns the fd or -1.
int tcpConnect(const char *ip, int port, int ipv6) {
    addrinfo hints{};
    hints.ai_family = ipv6 == 1 ? AF_INET6 : AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV | (ipv6 == 1 ? AI_V4MAPPED : 0);
    addrinfo *res = nullptr;
    std::string service = std::to_string(port);
    if (getaddrinfo(ip, service.c_str(), &hints, &res) != 0 || !res) return -1;

    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd < 0) {
        freeaddrinfo(res);
        return -1;
    }
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, res->ai_addr, res->ai_addrlen);
    int connectErrno = errno;
    freeaddrinfo(res);
    if (rc != 0) {
        pollfd p{fd, POLLOUT, 0};
        int err = 0;
        socklen_t len = sizeof(err);
        if (connectErrno != EINPROGRESS || poll(&p, 1, CONNECT_TIMEOUT_MS) != 1 ||
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    timeval tv{IO_TIMEOUT_S, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    return fd;
}

bool writeAll(Conn &c, const unsigned char *buf, int n) {
    while (n > 0) {
        int w = c.ssl ? SSL_write(c.ssl, buf, n) : (int) send(c.fd, buf, n, MSG_NOSIGNAL);
        if (w <= 0) return false;
        buf += w;
        n -= w;
    }
    return true;
}

bool readAll(Conn &c, unsigned char *buf, int n) {
    while (n > 0) {
        int r = c.ssl ? SSL_read(c.ssl, buf, n) : (int) recv(c.fd, buf, n, 0);
        if (r <= 0) return false;
        buf += r;
        n -= r;
    }
    return true;
}

int addToTable(const std::shared_ptr<Conn> &c) {
    std::lock_guard<std::mutex> lock(g_tableMutex);
    for (size_t i = 0; i < g_table.size(); i++) {
        if (!g_table[i]) {
            g_table[i] = c;
            return (int) i;
        }
    }
    g_table.push_back(c);
    return (int) g_table.size() - 1;
}

std::shared_ptr<Conn> lookup(int serverID) {
    std::lock_guard<std::mutex> lock(g_tableMutex);
    if (serverID < 0 || serverID >= (int) g_table.size()) return nullptr;
    return g_table[serverID];
}

std::string jstr(JNIEnv *env, jstring s) {
    if (!s) return std::string();
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

// Writes the frame and, when withReply, reads one whole reply. Returns null on failure.
jbyteArray sendFrame(JNIEnv *env, jbyteArray protocol, jint length, jint serverID, bool withReply) {
    std::shared_ptr<Conn> c = lookup(serverID);
    if (!c || !protocol || length < 2 || length > env->GetArrayLength(protocol)) return nullptr;
    std::vector<unsigned char> out(length);
    env->GetByteArrayRegion(protocol, 0, length, reinterpret_cast<jbyte *>(out.data()));

    std::lock_guard<std::mutex> lock(c->io);
    if (!writeAll(*c, out.data(), length)) return nullptr;
    if (!withReply) return nullptr;

    bool longForm = out[1] == 0xD2;
    int headerLen = longForm ? 5 : 4;
    std::vector<unsigned char> in(headerLen);
    if (!readAll(*c, in.data(), headerLen) || in[0] != 0xAA) return nullptr;
    int len = longForm ? (in[3] << 8 | in[4]) : in[3];
    in.resize(headerLen + len + 1);
    if (!readAll(*c, in.data() + headerLen, len + 1)) return nullptr;

    jbyteArray reply = env->NewByteArray((jsize) in.size());
    env->SetByteArrayRegion(reply, 0, (jsize) in.size(), reinterpret_cast<jbyte *>(in.data()));
    return reply;
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_connectMDC(JNIEnv *env, jobject, jstring ip,
                                                                       jint port, jint ipv6) {
    int fd = tcpConnect(jstr(env, ip).c_str(), port, ipv6);
    if (fd < 0) return -1;
    auto c = std::make_shared<Conn>();
    c->fd = fd;
    return addToTable(c);
}

JNIEXPORT jint JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_connectSecureMDC(JNIEnv *env, jobject, jstring ip,
                                                                             jint port, jstring key, jint ipv6) {
    int fd = tcpConnect(jstr(env, ip).c_str(), port, ipv6);
    if (fd < 0) return -1;
    auto c = std::make_shared<Conn>();
    c->fd = fd;

    unsigned char greeting = 0;
    if (recv(fd, &greeting, 1, 0) != 1) return -1;

    SSL_CTX *ctx = sslContext();
    if (!ctx || !(c->ssl = SSL_new(ctx))) return -2;
    SSL_set_fd(c->ssl, fd);
    if (SSL_connect(c->ssl) != 1) return -2;

    std::string auth = jstr(env, key);
    unsigned char answer = 0;
    if (!writeAll(*c, reinterpret_cast<const unsigned char *>(auth.data()), (int) auth.size()) ||
        !readAll(*c, &answer, 1))
        return -2;
    if (answer != 'A') return -3;
    return addToTable(c);
}

JNIEXPORT jbyteArray JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_sendSecureMDC(JNIEnv *env, jobject, jbyteArray protocol,
                                                                          jint length, jint serverID) {
    return sendFrame(env, protocol, length, serverID, true);
}

JNIEXPORT jbyteArray JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_sendSecureMDCNoReturn(JNIEnv *env, jobject,
                                                                                  jbyteArray protocol, jint length,
                                                                                  jint serverID) {
    return sendFrame(env, protocol, length, serverID, false);
}

JNIEXPORT jbyteArray JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_sendNormalMDC(JNIEnv *env, jobject, jbyteArray protocol,
                                                                          jint length, jint serverID) {
    return sendFrame(env, protocol, length, serverID, true);
}

JNIEXPORT jbyteArray JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_sendNormalMDCNoReturn(JNIEnv *env, jobject,
                                                                                  jbyteArray protocol, jint length,
                                                                                  jint serverID) {
    return sendFrame(env, protocol, length, serverID, false);
}

JNIEXPORT jint JNICALL
Java_vd_samsung_colorexportled_control_SocketConnectManager_closeSecureMDC(JNIEnv *, jobject) {
    std::vector<std::shared_ptr<Conn>> closing;
    {
        std::lock_guard<std::mutex> lock(g_tableMutex);
        closing.swap(g_table);
    }
    // shutdown wakes any reader still waiting; the socket is freed when its last user lets go.
    for (auto &c : closing)
        if (c) shutdown(c->fd, SHUT_RDWR);
    return 0;
}

}  // extern "C"
