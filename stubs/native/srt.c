/*
 * libsrt.so as SrtSender loads it ("srt"): this empty library links Debian's libsrt
 * (libsrt-openssl-dev), so loading it loads the real library. Built by the pom into target/native.
 */
