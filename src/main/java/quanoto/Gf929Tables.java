package quanoto;

import app.core.TaskHolder;

public final class Gf929Tables {
    public static final Gf929Tables INSTANCE = new Gf929Tables();
    public final int[] exponentTable = new int[929];
    public final int[] logTable = new int[929];
    public final TaskHolder zero;
    public final TaskHolder one;

    public Gf929Tables() {
        int value = 1;

        // powers of the generator 3 modulo 929
        for (int i = 0; i < 929; ++i) {
            this.exponentTable[i] = value;
            value = value * 3 % 929;
        }

        for (value = 0; value < 928; ++value) {
            this.logTable[this.exponentTable[value]] = value;
        }

        this.zero = new TaskHolder(this, new int[]{0});
        this.one = new TaskHolder(this, new int[]{1});
    }

  /**
   * Logs add modulo 928, the order of the nonzero group; zero has no log, so it returns early.
   */
  public final int multiply(int v, int val) {
      if (v == 0 || val == 0) {
          return 0;
      } else {
          return exponentTable[(logTable[v] + logTable[val]) % 928];
      }
  }

    public final int inverse(int n) {
        if (n != 0) {
            // For n = 1 the log is 0 and index 928 is read, which holds 3^928 = 1; hence 929
            // slots.
            return exponentTable[928 - logTable[n]];
        } else {
            throw new ArithmeticException();
        }
    }
}
