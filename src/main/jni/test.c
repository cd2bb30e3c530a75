/*
 * The app's network client, loaded by BaseActivity as the library "test". It speaks plain HTTP/1.0
 * over a socket to the picture site whose host:port the environment variable MARIO_SERVER names.
 *
 * Site paths: /list?<list path> (first line the next list's path, then one picture id a line),
 * /thumb/<id>, /image/<id>, /tags?<path> (one tag a line) and /full?<dStr> (the full version's
 * package name, or "0" when there is none).
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct {
	char *data;
	size_t len;
} Buffer;

static int append(Buffer *b, const char *src, size_t n) {
	char *p = realloc(b->data, b->len + n + 1);
	if (p == NULL)
		return -1;
	memcpy(p + b->len, src, n);
	b->data = p;
	b->len += n;
	b->data[b->len] = '\0';
	return 0;
}

static int connect_site(void) {
	const char *server = getenv("MARIO_SERVER");
	char host[256], *colon;
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	if (server == NULL || strlen(server) >= sizeof(host))
		return -1;
	strcpy(host, server);
	colon = strrchr(host, ':');
	if (colon == NULL)
		return -1;
	*colon = '\0';

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		struct timeval tv = { 20, 0 };
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* GETs prefix + arg (arg may be NULL) and fills body with the answer's body; 0 on a 200 answer. */
static int http_get(const char *prefix, const char *arg, Buffer *body) {
	static const char hex[] = "0123456789ABCDEF";
	Buffer req = { NULL, 0 }, resp = { NULL, 0 };
	char chunk[8192], *end;
	const char *p;
	ssize_t n;
	size_t sent = 0;
	int fd, status = 0, ok = -1;

	body->data = NULL;
	body->len = 0;
	append(&req, "GET ", 4);
	append(&req, prefix, strlen(prefix));
	/* the paths come URL-encoded; only bytes that can't stand in a request line are escaped */
	for (p = arg; p != NULL && *p; p++) {
		unsigned char c = (unsigned char) *p;
		if (c <= ' ' || c >= 0x7f || c == '#') {
			char esc[3] = { '%', hex[c >> 4], hex[c & 15] };
			append(&req, esc, 3);
		} else {
			append(&req, p, 1);
		}
	}
	append(&req, " HTTP/1.0\r\nConnection: close\r\n\r\n", 33);
	if (req.data == NULL)
		return -1;

	fd = connect_site();
	if (fd >= 0) {
		while (sent < req.len && (n = send(fd, req.data + sent, req.len - sent, 0)) > 0)
			sent += n;
		while (sent == req.len && (n = recv(fd, chunk, sizeof(chunk), 0)) > 0)
			if (append(&resp, chunk, n) != 0)
				break;
		close(fd);
	}
	free(req.data);

	if (resp.data != NULL && sscanf(resp.data, "HTTP/%*s %d", &status) == 1 && status == 200
			&& (end = strstr(resp.data, "\r\n\r\n")) != NULL) {
		size_t head = end + 4 - resp.data;
		body->data = malloc(resp.len - head + 1);
		if (body->data != NULL) {
			body->len = resp.len - head;
			memcpy(body->data, resp.data + head, body->len);
			body->data[body->len] = '\0';
			ok = 0;
		}
	}
	free(resp.data);
	return ok;
}

static void set_string_field(JNIEnv *env, jobject obj, const char *name, const char *value) {
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*env)->SetObjectField(env, obj, fid, value ? (*env)->NewStringUTF(env, value) : NULL);
}

/* Fetches a picture, sets ctx's own contentLength to its length and returns it as an InputStream. */
static jobject fetch_stream(JNIEnv *env, jobject ctx, const char *prefix, jstring id) {
	const char *cid;
	Buffer body;
	jobject stream = NULL;
	jbyteArray bytes;
	jclass cls;
	jfieldID fid;
	int rc;

	if (id == NULL)
		return NULL;
	cid = (*env)->GetStringUTFChars(env, id, NULL);
	rc = http_get(prefix, cid, &body);
	(*env)->ReleaseStringUTFChars(env, id, cid);
	if (rc != 0)
		return NULL;

	fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ctx), "contentLength", "I");
	if (fid != NULL)
		(*env)->SetIntField(env, ctx, fid, (jint) body.len);
	else
		(*env)->ExceptionClear(env);

	bytes = (*env)->NewByteArray(env, (jsize) body.len);
	if (bytes != NULL) {
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) body.len, (const jbyte *) body.data);
		cls = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
		stream = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([B)V"), bytes);
	}
	free(body.data);
	return stream;
}

/* Fetches prefix + path and returns the body's lines in an ArrayList: as MyDay objects with id
 * set when asDays, else as Strings. When first is given, the first line goes there instead. */
static jobject fetch_lines(JNIEnv *env, const char *prefix, jstring path, int asDays, char **first) {
	const char *cpath = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	Buffer body;
	jclass listCls, dayCls = NULL;
	jmethodID add, dayInit = NULL;
	jfieldID idField = NULL;
	jobject list;
	char *line, *save = NULL;
	int rc, n = 0;

	rc = http_get(prefix, cpath, &body);
	if (cpath != NULL)
		(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (rc != 0)
		return NULL;

	listCls = (*env)->FindClass(env, "java/util/ArrayList");
	add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	list = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
	if (asDays) {
		dayCls = (*env)->FindClass(env, "com/calnera/mario/MyDay");
		dayInit = (*env)->GetMethodID(env, dayCls, "<init>", "()V");
		idField = (*env)->GetFieldID(env, dayCls, "id", "Ljava/lang/String;");
	}
	for (line = strtok_r(body.data, "\r\n", &save); line != NULL;
			line = strtok_r(NULL, "\r\n", &save), n++) {
		jobject item;
		if (first != NULL && n == 0) {
			*first = strdup(line);
			continue;
		}
		item = (*env)->NewStringUTF(env, line);
		if (asDays) {
			jobject day = (*env)->NewObject(env, dayCls, dayInit);
			(*env)->SetObjectField(env, day, idField, item);
			(*env)->DeleteLocalRef(env, item);
			item = day;
		}
		(*env)->CallBooleanMethod(env, list, add, item);
		(*env)->DeleteLocalRef(env, item);
	}
	free(body.data);
	return list;
}

JNIEXPORT jobject JNICALL Java_com_calnera_mario_BaseActivity_syncTData(JNIEnv *env, jobject thiz,
		jobject ctx, jstring path) {
	char *next = NULL;
	jobject list = fetch_lines(env, "/list?", path, 1, &next);
	if (list != NULL)
		set_string_field(env, ctx, "nextPath", next);
	free(next);
	return list;
}

JNIEXPORT jobject JNICALL Java_com_calnera_mario_BaseActivity_getTags(JNIEnv *env, jobject thiz,
		jobject ctx, jstring path) {
	return fetch_lines(env, "/tags?", path, 0, NULL);
}

JNIEXPORT jobject JNICALL Java_com_calnera_mario_BaseActivity_tConnect(JNIEnv *env, jobject thiz,
		jobject ctx, jstring id, jint num) {
	return fetch_stream(env, ctx, "/thumb/", id);
}

JNIEXPORT jobject JNICALL Java_com_calnera_mario_BaseActivity_iConnect(JNIEnv *env, jobject thiz,
		jobject ctx, jstring id) {
	return fetch_stream(env, ctx, "/image/", id);
}

JNIEXPORT jstring JNICALL Java_com_calnera_mario_BaseActivity_full(JNIEnv *env, jobject thiz,
		jobject ctx, jstring dStr) {
	const char *cd = dStr ? (*env)->GetStringUTFChars(env, dStr, NULL) : NULL;
	Buffer body;
	jstring result;
	int rc = http_get("/full?", cd, &body), none;

	if (cd != NULL)
		(*env)->ReleaseStringUTFChars(env, dStr, cd);
	if (rc != 0)
		return NULL;
	body.data[strcspn(body.data, "\r\n")] = '\0';
	none = body.data[0] == '\0' || strcmp(body.data, "0") == 0;
	set_string_field(env, ctx, "ok", none ? "0" : "1");
	set_string_field(env, ctx, "url", none ? NULL : body.data);
	result = (*env)->NewStringUTF(env, body.data);
	free(body.data);
	return result;
}
