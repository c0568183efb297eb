/*
 * Stand-in for the TP8 cash drawer driver library (two drawers, A and B), for machines without the
 * drawer hardware. An open marks that drawer open; it then reads open until DRAWER_CLOSE_DELAY_MS
 * (default 5000) have passed, as if the cashier pushed it shut, and closed after that.
 */
#include <stdlib.h>
#include <time.h>

static long long openedAt[2] = {-1, -1};

static long long nowMillis(void)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static int openDrawer(int drawer)
{
	openedAt[drawer] = nowMillis();
	return 0;
}

static int drawerStatus(int drawer)
{
	const char *delay = getenv("DRAWER_CLOSE_DELAY_MS");
	long long closeDelay = delay ? atoll(delay) : 5000;
	return openedAt[drawer] >= 0 && nowMillis() - openedAt[drawer] < closeDelay;
}

int EApiLibInitialize(void) { return 0; }
int Xcare_CashDrawer_Init(void) { return 0; }
int Xcare_CashDrawerA_Open(void) { return openDrawer(0); }
int Xcare_CashDrawerB_Open(void) { return openDrawer(1); }
int Xcare_CashDrawerA_Status(void) { return drawerStatus(0); }
int Xcare_CashDrawerB_Status(void) { return drawerStatus(1); }
