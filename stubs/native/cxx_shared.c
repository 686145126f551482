/*
 * Stand-in for libc++_shared.so, the Android NDK's shared C++ runtime, which SrtSender loads
 * before libsrt. This empty library only links the host's C++ runtime (libstdc++), the one
 * Debian's libsrt is built against. Built by the pom into target/native.
 */
