/*
 * Stand-in for libsrtsender.so, the native side of com.dorsara.libsrtsender.SrtSender, which the
 * repository does not hold. It muxes H.264/HEVC access units and AAC frames into MPEG-TS and sends
 * the TS packets over SRT with Debian's libsrt, as many 188-byte packets per SRT message as the
 * payload size takes (at most 7, SRT's live default of 1316 bytes).
 *
 * Program 1: PMT on PID 0x1000, video on 0x100, audio on 0x101. The PCR rides on the video PID, or
 * on the audio PID when the stream has no video. PTS = 1 s + pts * 90000 / timescale; PCR is
 * 0.5 s behind the PTS of the frame that carries it.
 * A call that fails returns -1 and, where it takes a result array, puts the reason in result[0]:
 * 1 = authentication failed, 2 = connecting failed, 3 = connection lost while sending.
 */
#include <jni.h>
#include <netdb.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <srt/srt.h>

#define TS_SIZE 188
#define PMT_PID 0x1000
#define VIDEO_PID 0x100
#define AUDIO_PID 0x101
#define PTS_START 90000
#define PCR_DELAY 45000
#define MAX_SESSIONS 16

enum { AUTH_FAILED = 1, CONNECT_FAILED = 2, CONNECTION_LOST = 3 };

struct session {
    int id;
    SRTSOCKET sock;
    /* what register was given */
    int encrypted, pbkeylen, latency, max_bandwidth, retransmit_algo, idle_timeout;
    char passphrase[80], stream_id[513];
    /* what sendPatPmt was given; 0 = no such stream */
    int video_type, audio_type;
    /* continuity counters of PAT, PMT, video and audio */
    uint8_t cc[4];
    /* TS packets waiting for the next SRT message */
    uint8_t msg[7 * TS_SIZE];
    int msg_fill, msg_size;
};

/* Slots change only in register/unregister, which the Java side synchronizes. */
static struct session *sessions[MAX_SESSIONS];

static struct session *find(int id)
{
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] && sessions[i]->id == id) {
            return sessions[i];
        }
    }
    return NULL;
}

static void set_result(JNIEnv *env, jintArray result, jint value)
{
    if (result) {
        (*env)->SetIntArrayRegion(env, result, 0, 1, &value);
    }
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size)
{
    to[0] = 0;
    if (from) {
        const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
        snprintf(to, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, from, chars);
    }
}

/* ---- SRT messages ---- */

static int flush(struct session *s)
{
    int sent = s->msg_fill == 0 ? 0 : srt_sendmsg2(s->sock, (const char *) s->msg, s->msg_fill, NULL);
    s->msg_fill = 0;
    return sent == SRT_ERROR ? -1 : 0;
}

static int put_packet(struct session *s, const uint8_t *packet)
{
    memcpy(s->msg + s->msg_fill, packet, TS_SIZE);
    s->msg_fill += TS_SIZE;
    return s->msg_fill + TS_SIZE > s->msg_size ? flush(s) : 0;
}

/* ---- MPEG-TS ---- */

static uint8_t *counter(struct session *s, int pid)
{
    return &s->cc[pid == 0 ? 0 : pid == PMT_PID ? 1 : pid == VIDEO_PID ? 2 : 3];
}

static uint32_t crc32_mpeg(const uint8_t *data, size_t length)
{
    uint32_t crc = 0xFFFFFFFF;
    while (length--) {
        crc ^= (uint32_t) *data++ << 24;
        for (int bit = 0; bit < 8; bit++) {
            crc = crc & 0x80000000 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
    }
    return crc;
}

/* One PSI section (table id first, its length still unset) in one TS packet; appends the CRC. */
static int put_section(struct session *s, int pid, uint8_t *section, int length)
{
    section[1] = 0xB0 | (length + 1) >> 8;
    section[2] = (length + 1) & 0xFF;
    uint32_t crc = crc32_mpeg(section, length);
    for (int i = 0; i < 4; i++) {
        section[length + i] = crc >> (24 - 8 * i);
    }
    uint8_t packet[TS_SIZE];
    memset(packet, 0xFF, TS_SIZE);
    packet[0] = 0x47;
    packet[1] = 0x40 | pid >> 8;
    packet[2] = pid & 0xFF;
    packet[3] = 0x10 | ((*counter(s, pid))++ & 0x0F);
    packet[4] = 0; /* pointer field */
    memcpy(packet + 5, section, length + 4);
    return put_packet(s, packet);
}

static int put_pat_pmt(struct session *s)
{
    uint8_t pat[16] = {0x00, 0, 0, 0x00, 0x01, 0xC1, 0x00, 0x00,
                       0x00, 0x01, 0xE0 | PMT_PID >> 8, PMT_PID & 0xFF};
    if (put_section(s, 0, pat, 12)) {
        return -1;
    }
    int pcr_pid = s->video_type ? VIDEO_PID : AUDIO_PID;
    uint8_t pmt[32] = {0x02, 0, 0, 0x00, 0x01, 0xC1, 0x00, 0x00,
                       0xE0 | pcr_pid >> 8, pcr_pid & 0xFF, 0xF0, 0x00};
    int length = 12;
    int types[2] = {s->video_type, s->audio_type}, pids[2] = {VIDEO_PID, AUDIO_PID};
    for (int i = 0; i < 2; i++) {
        if (types[i]) {
            uint8_t entry[5] = {types[i], 0xE0 | pids[i] >> 8, pids[i] & 0xFF, 0xF0, 0x00};
            memcpy(pmt + length, entry, 5);
            length += 5;
        }
    }
    return put_section(s, PMT_PID, pmt, length);
}

/* PES header with a PTS only; returns its length (14). */
static int pes_header(uint8_t *h, int stream_id, size_t payload, int64_t pts)
{
    size_t length = payload + 8;
    if (length > 0xFFFF) {
        length = 0; /* unbounded, allowed for video */
    }
    uint8_t header[14] = {0, 0, 1, stream_id, length >> 8, length & 0xFF, 0x80, 0x80, 5,
                          0x21 | (pts >> 29 & 0x0E), pts >> 22, (pts >> 14 & 0xFE) | 1,
                          pts >> 7, (pts << 1 & 0xFE) | 1};
    memcpy(h, header, 14);
    return 14;
}

/* Splits one PES packet into TS packets; the first carries the PCR (pcr >= 0, in 90 kHz) and the
 * random access flag, the last is padded by adaptation-field stuffing. */
static int put_pes(struct session *s, int pid, const uint8_t *pes, size_t length, int64_t pcr, int key)
{
    for (size_t pos = 0; pos < length;) {
        uint8_t packet[TS_SIZE], field[TS_SIZE];
        int field_length = 0, has_field = 0;
        if (pos == 0 && (key || pcr >= 0)) {
            field[field_length++] = (key ? 0x40 : 0) | (pcr >= 0 ? 0x10 : 0);
            if (pcr >= 0) {
                uint8_t bytes[6] = {pcr >> 25, pcr >> 17, pcr >> 9, pcr >> 1, (pcr & 1) << 7 | 0x7E, 0};
                memcpy(field + field_length, bytes, 6);
                field_length += 6;
            }
            has_field = 1;
        }
        size_t room = TS_SIZE - 4 - (has_field ? 1 + field_length : 0);
        size_t n = length - pos;
        if (n < room) {
            int total = TS_SIZE - 4 - (int) n; /* adaptation field with its length byte */
            if (!has_field && total > 1) {
                field[field_length++] = 0;
            }
            memset(field + field_length, 0xFF, total - 1 - field_length);
            field_length = total - 1;
            has_field = 1;
        } else {
            n = room;
        }
        packet[0] = 0x47;
        packet[1] = (pos == 0 ? 0x40 : 0) | pid >> 8;
        packet[2] = pid & 0xFF;
        packet[3] = (has_field ? 0x30 : 0x10) | ((*counter(s, pid))++ & 0x0F);
        int head = 4;
        if (has_field) {
            packet[4] = field_length;
            memcpy(packet + 5, field, field_length);
            head = 5 + field_length;
        }
        memcpy(packet + head, pes + pos, n);
        pos += n;
        if (put_packet(s, packet)) {
            return -1;
        }
    }
    return 0;
}

/* Sends one PES of head (head_length bytes) followed by body, then flushes the SRT message. */
static jint send_pes(JNIEnv *env, struct session *s, int pid, int stream_id, const uint8_t *head,
                     size_t head_length, jbyteArray body, size_t skip, int64_t pts, int pcr, int key,
                     jintArray result)
{
    size_t body_length = (*env)->GetArrayLength(env, body) - skip;
    uint8_t *pes = malloc(14 + head_length + body_length);
    int length = pes_header(pes, stream_id, head_length + body_length, pts);
    memcpy(pes + length, head, head_length);
    (*env)->GetByteArrayRegion(env, body, skip, body_length, (jbyte *) pes + length + head_length);
    length += head_length + body_length;
    int failed = put_pes(s, pid, pes, length, pcr ? pts - PCR_DELAY : -1, key) || flush(s);
    free(pes);
    if (failed) {
        set_result(env, result, CONNECTION_LOST);
        return -1;
    }
    return 0;
}

static int64_t to_90khz(jlong pts, jint timescale)
{
    return PTS_START + pts * 90000 / timescale;
}

/* ---- JNI ---- */

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtStartup(JNIEnv *env, jobject self)
{
    return srt_startup();
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtCleanup(JNIEnv *env, jobject self)
{
    return srt_cleanup();
}

/* transportMode 1 is SRT, the only transport this library sends over. A passphrase is used only
 * when encrypted; zero latency, bandwidth, retransmit algorithm or idle timeout keep SRT's default. */
JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_register(JNIEnv *env, jobject self,
        jint id, jint transportMode, jboolean encrypted, jstring passphrase, jint pbkeylen, jint latency,
        jint maxBandwidth, jstring streamId, jint retransmitAlgo, jint idleTimeout)
{
    struct session *s = find(id);
    for (int i = 0; !s && i < MAX_SESSIONS; i++) {
        if (!sessions[i]) {
            s = sessions[i] = calloc(1, sizeof *s);
            s->sock = SRT_INVALID_SOCK;
        }
    }
    if (!s) {
        return;
    }
    s->id = id;
    s->encrypted = encrypted;
    s->pbkeylen = pbkeylen;
    s->latency = latency;
    s->max_bandwidth = maxBandwidth;
    s->retransmit_algo = retransmitAlgo;
    s->idle_timeout = idleTimeout;
    copy_string(env, passphrase, s->passphrase, sizeof s->passphrase);
    copy_string(env, streamId, s->stream_id, sizeof s->stream_id);
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_unregister(JNIEnv *env, jobject self, jint id)
{
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] && sessions[i]->id == id) {
            if (sessions[i]->sock != SRT_INVALID_SOCK) {
                srt_close(sessions[i]->sock);
            }
            free(sessions[i]);
            sessions[i] = NULL;
        }
    }
}

static void set_int(SRTSOCKET sock, SRT_SOCKOPT option, int value)
{
    if (value > 0) {
        srt_setsockflag(sock, option, &value, sizeof value);
    }
}

/* Connects as an SRT caller in live mode; maxPayloadSize (0 = SRT's default) bounds each SRT message. */
JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtConnect(JNIEnv *env, jobject self,
        jint id, jint maxPayloadSize, jstring host, jint port, jintArray result)
{
    struct session *s = find(id);
    if (!s) {
        return -1;
    }
    SRTSOCKET sock = srt_create_socket();
    set_int(sock, SRTO_LATENCY, s->latency);
    set_int(sock, SRTO_PAYLOADSIZE, maxPayloadSize);
    set_int(sock, SRTO_RETRANSMITALGO, s->retransmit_algo);
    set_int(sock, SRTO_PEERIDLETIMEO, s->idle_timeout);
    if (s->max_bandwidth > 0) {
        int64_t bandwidth = s->max_bandwidth;
        srt_setsockflag(sock, SRTO_MAXBW, &bandwidth, sizeof bandwidth);
    }
    if (s->encrypted) {
        srt_setsockflag(sock, SRTO_PASSPHRASE, s->passphrase, strlen(s->passphrase));
        set_int(sock, SRTO_PBKEYLEN, s->pbkeylen);
    }
    if (s->stream_id[0]) {
        srt_setsockflag(sock, SRTO_STREAMID, s->stream_id, strlen(s->stream_id));
    }

    char name[256], service[8];
    copy_string(env, host, name, sizeof name);
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {.ai_socktype = SOCK_DGRAM}, *address;
    int connected = getaddrinfo(name, service, &hints, &address) == 0;
    if (connected) {
        connected = srt_connect(sock, address->ai_addr, address->ai_addrlen) != SRT_ERROR;
        freeaddrinfo(address);
    }
    if (!connected) {
        int reason = srt_getrejectreason(sock);
        set_result(env, result, reason == SRT_REJ_BADSECRET || reason == SRT_REJ_UNSECURE ? AUTH_FAILED : CONNECT_FAILED);
        srt_close(sock);
        return -1;
    }
    s->sock = sock;
    s->msg_size = (maxPayloadSize > 0 && maxPayloadSize < 7 * TS_SIZE ? maxPayloadSize / TS_SIZE : 7) * TS_SIZE;
    s->msg_fill = 0;
    memset(s->cc, 0, sizeof s->cc);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtClose(JNIEnv *env, jobject self, jint id)
{
    struct session *s = find(id);
    if (!s || s->sock == SRT_INVALID_SOCK) {
        return -1;
    }
    SRTSOCKET sock = s->sock;
    s->sock = SRT_INVALID_SOCK;
    return srt_close(sock);
}

/* Stream types as in the PMT: 27 = H.264, 36 = HEVC, 15 = AAC (ADTS); 0 leaves the stream out. */
JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendPatPmt(JNIEnv *env, jobject self,
        jint id, jint videoCodecType, jint audioCodecType, jintArray result)
{
    struct session *s = find(id);
    if (!s) {
        return -1;
    }
    s->video_type = videoCodecType;
    s->audio_type = audioCodecType;
    if (put_pat_pmt(s) || flush(s)) {
        set_result(env, result, CONNECTION_LOST);
        return -1;
    }
    return 0;
}

/* One access unit: prefix (Annex B: access unit delimiter and parameter sets, ending in a start code)
 * then the encoder's NAL units, whose own leading start code the prefix's last one replaces.
 * streamType is the PMT's; a key frame sets the random access flag. */
JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendVideoFrame(JNIEnv *env, jobject self,
        jint id, jint streamType, jbyteArray prefix, jlong pts, jint timescale, jbyteArray naluArray,
        jboolean keyFrame, jintArray result)
{
    static const uint8_t start_code[4] = {0, 0, 0, 1};
    struct session *s = find(id);
    if (!s) {
        return -1;
    }
    jsize head_length = prefix ? (*env)->GetArrayLength(env, prefix) : 0;
    uint8_t *head = malloc(head_length + 1);
    if (head_length) {
        (*env)->GetByteArrayRegion(env, prefix, 0, head_length, (jbyte *) head);
    }
    uint8_t first[4] = {0};
    if ((*env)->GetArrayLength(env, naluArray) >= 4) {
        (*env)->GetByteArrayRegion(env, naluArray, 0, 4, (jbyte *) first);
    }
    int skip = head_length >= 4 && !memcmp(head + head_length - 4, start_code, 4) && !memcmp(first, start_code, 4) ? 4 : 0;
    jint sent = send_pes(env, s, VIDEO_PID, 0xE0, head, head_length, naluArray, skip,
                         to_90khz(pts, timescale), 1, keyFrame, result);
    free(head);
    return sent;
}

/* One raw AAC frame, sent with an ADTS header made from the AudioSpecificConfig values. Audio-only
 * streams carry the PCR on the audio PID. */
JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendAacFrame(JNIEnv *env, jobject self,
        jint id, jint objectType, jint sampleRateIdx, jint channelCfg, jlong pts, jint timescale,
        jbyteArray frameArray, jboolean audioOnly, jintArray result)
{
    struct session *s = find(id);
    if (!s) {
        return -1;
    }
    size_t length = 7 + (*env)->GetArrayLength(env, frameArray);
    uint8_t adts[7] = {0xFF, 0xF1, ((objectType - 1) & 3) << 6 | (sampleRateIdx & 0xF) << 2 | (channelCfg >> 2 & 1),
                       (channelCfg & 3) << 6 | (length >> 11 & 3), length >> 3 & 0xFF, (length & 7) << 5 | 0x1F, 0xFC};
    return send_pes(env, s, AUDIO_PID, 0xC0, adts, 7, frameArray, 0, to_90khz(pts, timescale), audioOnly, 0, result);
}

/* Fills FullStats from srt_bistats: field name, JNI type and SRT_TRACEBSTATS member. */
#define F(name, type, member) {name, #type, offsetof(SRT_TRACEBSTATS, member)}
static const struct { const char *name, *type; size_t offset; } STATS[] = {
    F("b", J, msTimeStamp),
    F("c", J, pktSentTotal),
    F("d", J, pktRecvTotal),
    F("e", I, pktSndLossTotal),
    F("f", I, pktRcvLossTotal),
    F("g", I, pktRetransTotal),
    F("h", I, pktSentACKTotal),
    F("i", I, pktRecvACKTotal),
    F("j", I, pktSentNAKTotal),
    F("k", I, pktRecvNAKTotal),
    F("l", J, usSndDurationTotal),
    F("m", I, pktSndDropTotal),
    F("n", I, pktRcvDropTotal),
    F("o", I, pktRcvUndecryptTotal),
    F("p", J, byteSentTotal),
    F("q", J, byteRecvTotal),
    F("r", J, byteRcvLossTotal),
    F("s", J, byteRetransTotal),
    F("t", J, byteSndDropTotal),
    F("u", J, byteRcvDropTotal),
    F("v", J, byteRcvUndecryptTotal),
    F("w", J, pktSent),
    F("x", J, pktRecv),
    F("y", I, pktSndLoss),
    F("z", I, pktRcvLoss),
    F("A", I, pktRetrans),
    F("B", I, pktRcvRetrans),
    F("C", I, pktSentACK),
    F("D", I, pktRecvACK),
    F("E", I, pktSentNAK),
    F("F", I, pktRecvNAK),
    F("G", D, mbpsSendRate),
    F("H", D, mbpsRecvRate),
    F("I", J, usSndDuration),
    F("J", I, pktReorderDistance),
    F("K", D, pktRcvAvgBelatedTime),
    F("L", J, pktRcvBelated),
    F("M", I, pktSndDrop),
    F("N", I, pktRcvDrop),
    F("O", I, pktRcvUndecrypt),
    F("P", J, byteSent),
    F("Q", J, byteRecv),
    F("R", J, byteRcvLoss),
    F("S", J, byteRetrans),
    F("T", J, byteSndDrop),
    F("U", J, byteRcvDrop),
    F("V", J, byteRcvUndecrypt),
    F("W", D, usPktSndPeriod),
    F("X", I, pktFlowWindow),
    F("Y", I, pktCongestionWindow),
    F("Z", I, pktFlightSize),
    F("a0", D, msRTT),
    F("b0", D, mbpsBandwidth),
    F("c0", I, byteAvailSndBuf),
    F("d0", I, byteAvailRcvBuf),
    F("e0", D, mbpsMaxBW),
    F("f0", I, byteMSS),
    F("g0", I, pktSndBuf),
    F("h0", I, byteSndBuf),
    F("i0", I, msSndBuf),
    F("j0", I, msSndTsbPdDelay),
    F("k0", I, pktRcvBuf),
    F("l0", I, byteRcvBuf),
    F("m0", I, msRcvBuf),
    F("n0", I, msRcvTsbPdDelay),
    F("o0", I, pktSndFilterExtraTotal),
    F("p0", I, pktRcvFilterExtraTotal),
    F("q0", I, pktRcvFilterSupplyTotal),
    F("r0", I, pktRcvFilterLossTotal),
    F("s0", I, pktSndFilterExtra),
    F("t0", I, pktRcvFilterExtra),
    F("u0", I, pktRcvFilterSupply),
    F("v0", I, pktRcvFilterLoss),
    F("w0", I, pktReorderTolerance),
    F("x0", J, pktSentUniqueTotal),
    F("y0", J, pktRecvUniqueTotal),
    F("z0", J, byteSentUniqueTotal),
    F("A0", J, byteRecvUniqueTotal),
    F("B0", J, pktSentUnique),
    F("C0", J, pktRecvUnique),
    F("D0", J, byteSentUnique),
    F("E0", J, byteRecvUnique),
};

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_getSrtStats(JNIEnv *env, jobject self,
        jint id, jobject stats)
{
    struct session *s = find(id);
    SRT_TRACEBSTATS perf;
    if (!s || srt_bistats(s->sock, &perf, 1, 1) == SRT_ERROR) {
        return -1;
    }
    jclass type = (*env)->GetObjectClass(env, stats);
    for (size_t i = 0; i < sizeof STATS / sizeof STATS[0]; i++) {
        jfieldID field = (*env)->GetFieldID(env, type, STATS[i].name, STATS[i].type);
        const char *value = (const char *) &perf + STATS[i].offset;
        switch (STATS[i].type[0]) {
        case 'J': (*env)->SetLongField(env, stats, field, *(const int64_t *) value); break;
        case 'I': (*env)->SetIntField(env, stats, field, *(const int *) value); break;
        default: (*env)->SetDoubleField(env, stats, field, *(const double *) value);
        }
    }
    return 0;
}
