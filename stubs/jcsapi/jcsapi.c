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

/* takes the 4-byte value (or nothing) of a successful answer into *value and frees the answer */
static int answer_int(int status, unsigned char *answer, uint32_t answerLen, uint32_t *value)
{
	if (status == 0) {
		if (value) {
			*value = (answerLen >= 4) ? get4(answer) : 0;
		}
		free(answer);
	}
	return status;
}

/* a call whose answer is a 4-byte value (or nothing), given in *value */
static int dev_call_int(int fd, int op, uint32_t id, const unsigned char *data, uint32_t len, uint32_t *value)
{
	unsigned char *answer;
	uint32_t answerLen;

	return answer_int(dev_call(fd, op, id, data, len, &answer, &answerLen), answer, answerLen, value);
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

/******************************** cluster ************************************/

static Cluster *cluster(int handle)
{
	return (handle >= 0 && handle < MAX_HANDLES && clusters[handle].used) ? &clusters[handle] : NULL;
}

static void state_changed(JNIEnv *env, Cluster *cl, int idx, int state)
{
	if (cl->eventHandler) {
		jclass cls = (*env)->GetObjectClass(env, cl->eventHandler);
		jmethodID m = (*env)->GetMethodID(env, cls, "stateChanged", "(Ljava/lang/String;I)V");
		(*env)->CallVoidMethod(env, cl->eventHandler, m, (*env)->NewStringUTF(env, cl->devices[idx]), state);
		(*env)->ExceptionClear(env);
	}
}

/* a device failed: it is skipped for the fallback interval, and the error is reported */
static void device_failed(JNIEnv *env, Cluster *cl, int idx, int code, jobjectArray errors, int *errorCount)
{
	if (cl->fds[idx] >= 0) {
		close(cl->fds[idx]);
		cl->fds[idx] = -1;
		state_changed(env, cl, idx, DEVICE_STATE_CLOSED);
	}
	cl->failedUntil[idx] = now_ms() + cl->fallbackInterval;
	if (errors && *errorCount < (*env)->GetArrayLength(env, errors)) {
		jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerCluster$Error");
		jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
		(*env)->SetObjectArrayElement(env, errors, (*errorCount)++, (*env)->NewObject(env, cls, ctor, 1 << idx, code));
	}
	if (cl->eventHandler) {
		jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerException");
		jobject exc = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), code);
		jobject message = (*env)->CallObjectMethod(env, exc,
				(*env)->GetMethodID(env, cls, "getMessage", "()Ljava/lang/String;"));
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cl->eventHandler), "errorOccurred",
				"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
		(*env)->CallVoidMethod(env, cl->eventHandler, m, (*env)->NewStringUTF(env, cl->devices[idx]), code, message, NULL);
		(*env)->ExceptionClear(env);
	}
}

/* logs on the kept user at the current device and sends the keep-alive if it is on */
static int cluster_logon(JNIEnv *env, Cluster *cl)
{
	int fd = cl->fds[cl->current];
	uint32_t len, id = 0;
	unsigned char *data = auth_data(cl->user, cl->signKeyName, cl->secret, cl->secretLen, &len), interval[4];
	int status = dev_call_int(fd, OP_AUTH, 0, data, len, &id);

	free(data);
	if (status == 0) {
		status = dev_call_int(fd, OP_SESSION, id, NULL, 0, &cl->id);
	}
	if (status == 0 && cl->keepAlive) {
		put4(interval, KEEP_ALIVE_INTERVAL);
		status = dev_call_int(fd, OP_KEEP_ALIVE, cl->id, interval, 4, NULL);
	}
	if (status == 0) {
		state_changed(env, cl, cl->current, DEVICE_STATE_ACTIVE);
	}
	return status;
}

/*
 * Moves to the next usable device after the current one, connects and redoes the logon there.
 * Gives 0, or code when no device is left.
 */
static int failover(JNIEnv *env, Cluster *cl, int code, jobjectArray errors, int *errorCount)
{
	int i;

	for (i = 1; i <= cl->count; i++) {
		int idx = (cl->current + i) % cl->count;

		if (cl->failedUntil[idx] > now_ms()) {
			continue;
		}
		cl->fds[idx] = dev_connect(cl->devices[idx], cl->connectTimeout, cl->readTimeout);
		if (cl->fds[idx] < 0) {
			device_failed(env, cl, idx, E_JCSA_NO_DEV, errors, errorCount);
			continue;
		}
		cl->current = idx;
		state_changed(env, cl, idx, DEVICE_STATE_OPEN);
		if (!cl->loggedOn) {
			return 0;
		}
		switch (cluster_logon(env, cl)) {
		case 0:
			return 0;
		case E_JCSA_IO:
			device_failed(env, cl, idx, E_JCSA_IO, errors, errorCount);
			break;
		default:
			return E_JCSA_CLUSTER_LOGON;
		}
	}
	return code;
}

/* sends a request to the current device, failing over while devices drop */
static int cluster_call(JNIEnv *env, Cluster *cl, int op, const unsigned char *data, uint32_t len,
		unsigned char **answer, uint32_t *answerLen, jobjectArray errors)
{
	int errorCount = 0, attempt, status = E_JCSA_IO;

	for (attempt = 0; attempt <= cl->count && status == E_JCSA_IO; attempt++) {
		if (cl->fds[cl->current] < 0 && (status = failover(env, cl, E_JCSA_CLUSTER_EXEC, errors, &errorCount)) != 0) {
			return status;
		}
		status = dev_call(cl->fds[cl->current], op, cl->id, data, len, answer, answerLen);
		if (status == E_JCSA_IO) {
			device_failed(env, cl, cl->current, E_JCSA_IO, errors, &errorCount);
		}
	}
	return (status == E_JCSA_IO) ? E_JCSA_CLUSTER_EXEC : status;
}

static int cluster_call_int(JNIEnv *env, Cluster *cl, int op, const unsigned char *data, uint32_t len, uint32_t *value)
{
	unsigned char *answer;
	uint32_t answerLen;

	return answer_int(cluster_call(env, cl, op, data, len, &answer, &answerLen, NULL), answer, answerLen, value);
}

static void forget_logon(Cluster *cl)
{
	free(cl->user);
	free(cl->signKeyName);
	free(cl->secret);
	cl->user = cl->signKeyName = NULL;
	cl->secret = NULL;
	cl->loggedOn = cl->keepAlive = 0;
	cl->id = 0;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1close(JNIEnv *env, jclass cls, jint handle)
{
	Cluster *cl = cluster(handle);
	int i;

	if (!cl) {
		return;
	}
	if (cl->loggedOn) {
		dev_call_int(cl->fds[cl->current], OP_END_SESSION, cl->id, NULL, 0, NULL);
	}
	for (i = 0; i < cl->count; i++) {
		if (cl->fds[i] >= 0) {
			close(cl->fds[i]);
		}
		free(cl->devices[i]);
	}
	free(cl->devices);
	free(cl->fds);
	free(cl->failedUntil);
	forget_logon(cl);
	if (cl->eventHandler) {
		(*env)->DeleteGlobalRef(env, cl->eventHandler);
	}
	cl->used = 0;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1open(JNIEnv *env, jclass cls, jobjectArray devices,
		jint connectTimeout, jint readTimeout, jint fallbackInterval)
{
	int handle, i;
	Cluster *cl = NULL;

	for (handle = 0; handle < MAX_HANDLES && !cl; handle++) {
		if (!clusters[handle].used) {
			cl = &clusters[handle];
		}
	}
	if (!cl || !devices || (*env)->GetArrayLength(env, devices) == 0) {
		throw_code(env, E_JCSA_CLUSTER_OPEN);
		return -1;
	}
	memset(cl, 0, sizeof(*cl));
	cl->count = (*env)->GetArrayLength(env, devices);
	cl->devices = calloc(cl->count, sizeof(char *));
	cl->fds = calloc(cl->count, sizeof(int));
	cl->failedUntil = calloc(cl->count, sizeof(long long));
	for (i = 0; i < cl->count; i++) {
		cl->devices[i] = copy_string(env, (*env)->GetObjectArrayElement(env, devices, i));
		cl->fds[i] = -1;
	}
	cl->connectTimeout = connectTimeout;
	cl->readTimeout = readTimeout;
	cl->fallbackInterval = fallbackInterval;
	/* the first device that answers */
	cl->current = cl->count - 1;
	cl->used = 1;
	if (failover(env, cl, E_JCSA_CLUSTER_OPEN, NULL, NULL) != 0) {
		Java_BelraTo_CryptoServerCSX_cs_1cluster_1close(env, cls, handle - 1);
		throw_code(env, E_JCSA_CLUSTER_OPEN);
		return -1;
	}
	return handle - 1;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1exec(JNIEnv *env, jclass cls, jint handle,
		jint major, jint minor, jobjectArray errors, jbyteArray request)
{
	Cluster *cl = cluster(handle);
	uint32_t len, answerLen;
	unsigned char *data, *answer;
	int status;
	jbyteArray result;

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_EXEC);
		return NULL;
	}
	data = exec_data(env, major, minor, request, &len);
	status = cluster_call(env, cl, OP_EXEC, data, len, &answer, &answerLen, errors);
	free(data);
	if (status) {
		throw_code(env, status);
		return NULL;
	}
	result = to_java(env, answer, answerLen);
	free(answer);
	return result;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1timeout(JNIEnv *env, jclass cls, jint handle, jint timeout)
{
	Cluster *cl = cluster(handle);
	int i;

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_EXEC);
		return;
	}
	cl->readTimeout = timeout;
	for (i = 0; i < cl->count; i++) {
		if (cl->fds[i] >= 0) {
			set_read_timeout(cl->fds[i], timeout);
		}
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1event_1handler(JNIEnv *env, jclass cls,
		jint handle, jobject eventHandler)
{
	Cluster *cl = cluster(handle);

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_EXEC);
		return;
	}
	if (cl->eventHandler) {
		(*env)->DeleteGlobalRef(env, cl->eventHandler);
	}
	cl->eventHandler = eventHandler ? (*env)->NewGlobalRef(env, eventHandler) : NULL;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1logon(JNIEnv *env, jclass cls, jint handle,
		jstring userId, jstring signKeyName, jbyteArray secret)
{
	Cluster *cl = cluster(handle);
	int status, errorCount = 0;

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_LOGON);
		return;
	}
	forget_logon(cl);
	cl->user = copy_string(env, userId);
	cl->signKeyName = copy_string(env, signKeyName);
	cl->secret = copy_bytes(env, secret, &cl->secretLen);
	cl->loggedOn = 1;
	/* a device that drops during the logon is replaced, and the logon is redone there */
	status = cluster_logon(env, cl);
	if (status == E_JCSA_IO) {
		device_failed(env, cl, cl->current, E_JCSA_IO, NULL, &errorCount);
		status = failover(env, cl, E_JCSA_CLUSTER_LOGON, NULL, &errorCount);
	}
	if (status) {
		forget_logon(cl);
		throw_code(env, status);
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1logoff(JNIEnv *env, jclass cls, jint handle)
{
	Cluster *cl = cluster(handle);

	if (cl) {
		dev_call_int(cl->fds[cl->current], OP_END_SESSION, cl->id, NULL, 0, NULL);
		forget_logon(cl);
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1keep_1session_1alive(JNIEnv *env, jclass cls, jint handle)
{
	Cluster *cl = cluster(handle);
	unsigned char interval[4];
	int status;

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_EXEC);
		return;
	}
	cl->keepAlive = 1;
	put4(interval, KEEP_ALIVE_INTERVAL);
	status = cluster_call_int(env, cl, OP_KEEP_ALIVE, interval, 4, NULL);
	if (status) {
		throw_code(env, status);
	}
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1fallback_1interval(JNIEnv *env, jclass cls,
		jint handle, jint fallbackInterval)
{
	Cluster *cl = cluster(handle);

	if (!cl) {
		throw_code(env, E_JCSA_CLUSTER_EXEC);
		return;
	}
	cl->fallbackInterval = fallbackInterval;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1get_1auth_1state(JNIEnv *env, jclass cls, jint handle)
{
	Cluster *cl = cluster(handle);
	uint32_t state = 0;
	int status = cl ? cluster_call_int(env, cl, OP_AUTH_STATE, NULL, 0, &state) : E_JCSA_CLUSTER_EXEC;

	if (status) {
		throw_code(env, status);
	}
	return (jint)state;
}

JNIEXPORT jstring JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1get_1current_1device(JNIEnv *env, jclass cls, jint handle)
{
	Cluster *cl = cluster(handle);

	return cl ? (*env)->NewStringUTF(env, cl->devices[cl->current]) : NULL;
}
