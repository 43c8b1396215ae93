/*
 * Stand-in firmware that gdb loads: the program of the debug session on the simulated target.
 * The build compiles it with the machine's gcc with debug info (-g -O0), so that gdb can
 * disassemble it, find its symbols and map addresses to source lines.
 */

volatile unsigned int ticks;

/* Adds two numbers. */
static int add(int a, int b)
{
	return a + b;
}

/* Counts one tick and returns the count. */
static unsigned int tick(void)
{
	ticks = ticks + 1;
	return ticks;
}

int main(void)
{
	int total = 0;

	for (int i = 0; i < 10; i++) {
		total = add(total, i);
		tick();
	}
	return total == 45 ? 0 : 1;
}
