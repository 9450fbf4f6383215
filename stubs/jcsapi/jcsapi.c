/*
 * Stand-in for the native library jcsapi: not the real library. It implements the natives that
 * BelraTo.CryptoServerCSX calls, over a TCP wire format of its own that the device stand-in in
 * stubs/device speaks. A device is named "host:port".
 *
 *   request: op, id, length (4 bytes each, big-endian), then the data
 *   reply:   status, length, then the data; status 0 is success, else the device's error code
 *
 * The device keeps the authentication and session state; SessionContext.nativePtr holds its id.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define OP_AUTH          1
#define OP_SESSION       2
#define OP_EXEC          3
#define OP_AUTH_STATE    4
#define OP_KEEP_ALIVE    5
#define OP_END_SESSION   6

#define E_JCSA_BAD_ANSW      ((int)0xB9800003)
#define E_JCSA_IO            ((int)0xB9800016)
#define E_JCSA_NO_DEV        ((int)0xB9800017)
#define E_JCSA_CLUSTER_OPEN  ((int)0xB9800021)
#define E_JCSA_CLUSTER_LOGON ((int)0xB9800022)
#define E_JCSA_CLUSTER_EXEC  ((int)0xB9800023)

#define DEVICE_STATE_CLOSED 0
#define DEVICE_STATE_OPEN   1
#define DEVICE_STATE_ACTIVE 2

/* keep-alive interval in seconds that a cluster sends */
#define KEEP_ALIVE_INTERVAL 300

#define MAX_HANDLES 64

/* connection handle -> socket + 1, 0 = free */
static int connections[MAX_HANDLES];

typedef struct {
	int used;
	int count;
	char **devices;
	int *fds;                 /* -1 when not connected */
	long long *failedUntil;   /* skipped until then (ms) */
	int current;
	int connectTimeout, readTimeout, fallbackInterval;
	jobject eventHandler;
	char *user, *signKeyName;
	unsigned char *secret;
	int secretLen, hasSecret, loggedOn, keepAlive;
	uint32_t id;              /* session id on the current device */
} Cluster;

static Cluster clusters[MAX_HANDLES];

/******************************** helpers ************************************/

static void put4(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get4(const unsigned char *p)
{
	return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void throw_code(JNIEnv *env, int code)
{
	jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerException");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
	(*env)->Throw(env, (jthrowable)(*env)->NewObject(env, cls, ctor, code));
}

static jfieldID ptr_field(JNIEnv *env, jobject ctx)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ctx), "nativePtr", "J");
}

static uint32_t get_id(JNIEnv *env, jobject ctx)
{
	return ctx ? (uint32_t)(*env)->GetLongField(env, ctx, ptr_field(env, ctx)) : 0;
}

static void set_id(JNIEnv *env, jobject ctx, uint32_t id)
{
	if (ctx) {
		(*env)->SetLongField(env, ctx, ptr_field(env, ctx), id);
	}
}

static void set_read_timeout(int fd, int ms)
{
	/* 0 means no limit */
	struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
}

/* connects to "host:port" within connectTimeout ms (0: no limit); gives the socket or -1 */
static int dev_connect(const char *device, int connectTimeout, int readTimeout)
{
	char host[256];
	const char *colon = strrchr(device, ':');
	struct addrinfo hints = { 0 }, *addrs, *a;
	int fd = -1;

	if (!colon || colon - device >= (long)sizeof(host)) {
		return -1;
	}
	memcpy(host, device, colon - device);
	host[colon - device] = 0;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &addrs) != 0) {
		return -1;
	}
	for (a = addrs; a && fd < 0; a = a->ai_next) {
		int err = 0;
		socklen_t len = sizeof(err);
		struct pollfd p;

		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) {
			continue;
		}
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
			p.fd = fd;
			p.events = POLLOUT;
			if (errno != EINPROGRESS || poll(&p, 1, connectTimeout > 0 ? connectTimeout : -1) != 1
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, 0);
		set_read_timeout(fd, readTimeout);
	}
	freeaddrinfo(addrs);
	return fd;
}

static int send_all(int fd, const unsigned char *p, uint32_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n <= 0) {
			return -1;
		}
		p += n;
		len -= n;
	}
	return 0;
}

static int recv_all(int fd, unsigned char *p, uint32_t len)
{
	while (len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if (n <= 0) {
			return -1;
		}
		p += n;
		len -= n;
	}
	return 0;
}

/*
 * Sends one request and reads the reply. Gives 0 and the answer (to be freed), E_JCSA_IO when the
 * connection fails, or the device's error status.
 */
static int dev_call(int fd, int op, uint32_t id, const unsigned char *data, uint32_t len,
		unsigned char **answer, uint32_t *answerLen)
{
	unsigned char head[12];
	int status;

	*answer = NULL;
	*answerLen = 0;
	put4(head, op);
	put4(head + 4, id);
	put4(head + 8, len);
	if (fd < 0 || send_all(fd, head, 12) || send_all(fd, data, len) || recv_all(fd, head, 8)) {
		return E_JCSA_IO;
	}
	status = (int)get4(head);
	*answerLen = get4(head + 4);
	*answer = malloc(*answerLen + 1);
	if (!*answer) {
		return E_JCSA_BAD_ANSW;
	}
	if (recv_all(fd, *answer, *answerLen)) {
		status = E_JCSA_IO;
	}
	if (status != 0) {
		free(*answer);
		*answer = NULL;
	}
	return status;
}

/* a call whose answer is a 4-byte value (or nothing), given in *value */
static int dev_call_int(int fd, int op, uint32_t id, const unsigned char *data, uint32_t len, uint32_t *value)
{
	unsigned char *answer;
	uint32_t answerLen;
	int status = dev_call(fd, op, id, data, len, &answer, &answerLen);

	if (status == 0) {
		if (value) {
			*value = (answerLen >= 4) ? get4(answer) : 0;
		}
		free(answer);
	}
	return status;
}

/* authentication data: user, sign key name, secret, each as 4-byte length and bytes */
static unsigned char *auth_data(const char *user, const char *signKeyName,
		const unsigned char *secret, int secretLen, uint32_t *len)
{
	uint32_t userLen = user ? strlen(user) : 0, keyLen = signKeyName ? strlen(signKeyName) : 0;
	unsigned char *data, *p;

	*len = 12 + userLen + keyLen + secretLen;
	p = data = malloc(*len);
	put4(p, userLen);
	memcpy(p + 4, user, userLen);
	p += 4 + userLen;
	put4(p, keyLen);
	memcpy(p + 4, signKeyName, keyLen);
	p += 4 + keyLen;
	put4(p, secretLen);
	memcpy(p + 4, secret, secretLen);
	return data;
}

/* a copy of a Java string, or NULL */
static char *copy_string(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (!s) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* a copy of a Java byte array (NULL gives NULL and length 0) */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray a, int *len)
{
	unsigned char *copy;

	*len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (!a) {
		return NULL;
	}
	copy = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)copy);
	return copy;
}

/* command data: major, minor, then the request */
static unsigned char *exec_data(JNIEnv *env, int major, int minor, jbyteArray request, uint32_t *len)
{
	int requestLen = request ? (*env)->GetArrayLength(env, request) : 0;
	unsigned char *data = malloc(8 + requestLen);

	put4(data, major);
	put4(data + 4, minor);
	if (request) {
		(*env)->GetByteArrayRegion(env, request, 0, requestLen, (jbyte *)data + 8);
	}
	*len = 8 + requestLen;
	return data;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *answer, uint32_t len)
{
	jbyteArray result = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)answer);
	return result;
}

static int connection(int handle)
{
	return (handle >= 0 && handle < MAX_HANDLES) ? connections[handle] - 1 : -1;
}

/******************************** single connection ************************************/

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1open_1connection(JNIEnv *env, jclass cls,
		jstring device, jint connectTimeout, jint readTimeout)
{
	char *name = copy_string(env, device);
	int fd = name ? dev_connect(name, connectTimeout, readTimeout) : -1;
	int handle;

	free(name);
	for (handle = 0; fd >= 0 && handle < MAX_HANDLES; handle++) {
		if (connections[handle] == 0) {
			connections[handle] = fd + 1;
			return handle;
		}
	}
	if (fd >= 0) {
		close(fd);
	}
	throw_code(env, E_JCSA_NO_DEV);
	return -1;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1close_1connection(JNIEnv *env, jclass cls, jint handle)
{
	int fd = connection(handle);

	if (fd >= 0) {
		close(fd);
		connections[handle] = 0;
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1set_1timeout(JNIEnv *env, jclass cls, jint handle, jint timeout)
{
	if (connection(handle) < 0) {
		throw_code(env, E_JCSA_IO);
		return;
	}
	set_read_timeout(connection(handle), timeout);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1prepare_1auth(JNIEnv *env, jclass cls, jint handle,
		jstring userId, jstring signKeyName, jbyteArray secret, jobject ctx)
{
	char *user = copy_string(env, userId), *keyName = copy_string(env, signKeyName);
	int secretLen;
	unsigned char *secretBytes = copy_bytes(env, secret, &secretLen);
	uint32_t len, id;
	unsigned char *data = auth_data(user, keyName, secretBytes, secretLen, &len);
	int status = dev_call_int(connection(handle), OP_AUTH, get_id(env, ctx), data, len, &id);

	free(user);
	free(keyName);
	free(secretBytes);
	free(data);
	if (status) {
		throw_code(env, status);
		return;
	}
	set_id(env, ctx, id);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1end_1authentication(JNIEnv *env, jclass cls, jobject ctx)
{
	/* no connection here: only the id is dropped */
	set_id(env, ctx, 0);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1sessionkey_1ex(JNIEnv *env, jclass cls, jint handle, jobject ctx)
{
	uint32_t id;
	int status = dev_call_int(connection(handle), OP_SESSION, get_id(env, ctx), NULL, 0, &id);

	if (status) {
		throw_code(env, status);
		return;
	}
	set_id(env, ctx, id);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1keep_1session_1alive_1ex(JNIEnv *env, jclass cls,
		jint handle, jobject ctx, jint interval)
{
	unsigned char data[4];
	int status;

	put4(data, interval);
	status = dev_call_int(connection(handle), OP_KEEP_ALIVE, get_id(env, ctx), data, 4, NULL);
	if (status) {
		throw_code(env, status);
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1end_1session(JNIEnv *env, jclass cls, jint handle, jobject ctx)
{
	dev_call_int(connection(handle), OP_END_SESSION, get_id(env, ctx), NULL, 0, NULL);
	set_id(env, ctx, 0);
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1auth_1state(JNIEnv *env, jclass cls, jint handle, jobject ctx)
{
	uint32_t state;
	int status = dev_call_int(connection(handle), OP_AUTH_STATE, get_id(env, ctx), NULL, 0, &state);

	if (status) {
		throw_code(env, status);
		return 0;
	}
	return (jint)state;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerCSX_cs_1exec_1command(JNIEnv *env, jclass cls, jint handle,
		jobject ctx, jint major, jint minor, jbyteArray request)
{
	uint32_t len, answerLen;
	unsigned char *data = exec_data(env, major, minor, request, &len), *answer;
	int status = dev_call(connection(handle), OP_EXEC, get_id(env, ctx), data, len, &answer, &answerLen);
	jbyteArray result = NULL;

	free(data);
	if (status) {
		throw_code(env, status);
		return NULL;
	}
	result = to_java(env, answer, answerLen);
	free(answer);
	return result;
}
