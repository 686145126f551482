/*
 * librist.so as SrtSender loads it ("rist"): this empty library links Debian's librist
 * (librist-dev), so loading it loads the real library. Built by the pom into target/native.
 */
