/*
 * Stand-in for a UART's line status register, for the serial device stand-in (a socat
 * pseudo-terminal pair). Loaded into the program's JVM with LD_PRELOAD.
 *
 * A pseudo-terminal has no UART: it answers ioctl TIOCSERGETLSR with ENOTTY, and the gnu.io event
 * loop then reports neither OUTPUT_BUFFER_EMPTY nor DATA_AVAILABLE. Where the driver refuses that
 * call on a terminal, this library answers it instead: TIOCSER_TEMT once the bytes written to the
 * descriptor would have been shifted out at its output speed (10 bits a character), 0 while they
 * would still be on the wire. write() is wrapped to time the real writes; every other call passes
 * through unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define MAX_FDS 4096

/* When the last byte written to each descriptor leaves the wire, in nanoseconds. */
static volatile long long wireFreeAt[MAX_FDS];

static long long now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* The output speed in bits per second of a terminal, or -1 when fd is not one. */
static long outputBaud(int fd) {
	static const long low[] = {0, 50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800,
		9600, 19200, 38400};
	static const long high[] = {57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000,
		1152000, 1500000, 2000000, 2500000, 3000000, 3500000, 4000000};
	struct termios tio;
	speed_t speed;
	if (tcgetattr(fd, &tio) != 0)
		return -1;
	speed = cfgetospeed(&tio);
	if (speed & CBAUDEX)
		return (speed & ~CBAUDEX) >= 1 && (speed & ~CBAUDEX) <= 15 ? high[(speed & ~CBAUDEX) - 1] : 0;
	return speed < 16 ? low[speed] : 0;
}

ssize_t write(int fd, const void *buf, size_t count) {
	static ssize_t (*realWrite)(int, const void *, size_t);
	ssize_t written;
	int savedErrno;
	long baud;
	long long start;
	if (!realWrite)
		realWrite = (ssize_t (*)(int, const void *, size_t)) dlsym(RTLD_NEXT, "write");
	written = realWrite(fd, buf, count);
	if (written <= 0 || fd < 0 || fd >= MAX_FDS)
		return written;
	savedErrno = errno;
	baud = outputBaud(fd);
	if (baud > 0) {
		start = now() > wireFreeAt[fd] ? now() : wireFreeAt[fd];
		wireFreeAt[fd] = start + written * 10LL * 1000000000LL / baud;
	}
	errno = savedErrno;
	return written;
}

int ioctl(int fd, unsigned long request, ...) {
	static int (*realIoctl)(int, unsigned long, ...);
	va_list args;
	void *arg;
	int result;
	va_start(args, request);
	arg = va_arg(args, void *);
	va_end(args);
	if (!realIoctl)
		realIoctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	result = realIoctl(fd, request, arg);
	if (result == -1 && errno == ENOTTY && request == TIOCSERGETLSR && fd >= 0 && fd < MAX_FDS
			&& outputBaud(fd) >= 0) {
		*(unsigned int *) arg = now() >= wireFreeAt[fd] ? TIOCSER_TEMT : 0;
		return 0;
	}
	return result;
}
