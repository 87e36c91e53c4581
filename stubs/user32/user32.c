/*
 * Stand-in for Windows' user32, which this machine does not have. It is not that library: it
 * exports only SystemParametersInfoW, prints the path it is handed, writes it (UTF-8) to the
 * file named by USER32_WALLPAPER when that is set, and returns TRUE.
 * Build: gcc -shared -fPIC -o stubs/user32/libuser32.so stubs/user32/user32.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <wchar.h>

static void put_utf8(FILE *out, const wchar_t *s)
{
	for (; *s; s++) {
		unsigned long c = (unsigned long) *s;
		if (c < 0x80) {
			fputc((int) c, out);
		} else if (c < 0x800) {
			fputc((int) (0xC0 | c >> 6), out);
			fputc((int) (0x80 | (c & 0x3F)), out);
		} else if (c < 0x10000) {
			fputc((int) (0xE0 | c >> 12), out);
			fputc((int) (0x80 | (c >> 6 & 0x3F)), out);
			fputc((int) (0x80 | (c & 0x3F)), out);
		} else {
			fputc((int) (0xF0 | c >> 18), out);
			fputc((int) (0x80 | (c >> 12 & 0x3F)), out);
			fputc((int) (0x80 | (c >> 6 & 0x3F)), out);
			fputc((int) (0x80 | (c & 0x3F)), out);
		}
	}
}

int SystemParametersInfoW(unsigned int action, unsigned int param, const wchar_t *path, unsigned int winIni)
{
	const char *record = getenv("USER32_WALLPAPER");
	printf("user32 stand-in: wallpaper ");
	put_utf8(stdout, path);
	printf("\n");
	fflush(stdout);
	if (record != NULL) {
		FILE *out = fopen(record, "w");
		if (out != NULL) {
			put_utf8(out, path);
			fclose(out);
		}
	}
	return 1;
}
