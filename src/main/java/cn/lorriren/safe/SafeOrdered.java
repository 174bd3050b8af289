/*
 * Order constants from Integer.MIN_VALUE (highest) through 0, 4096 and 65536 to Integer.MAX_VALUE
 * (lowest).
 */
package cn.lorriren.safe;

public interface SafeOrdered {
  final int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;
  final int BASE_PRECEDENCE = 0;
  final int ONE_THOUSAND_PRECEDENCE = 4096;
  final int TEN_THOUSAND_PRECEDENCE = 64 * 1024;
  final int LOWEST_PRECEDENCE = Integer.MAX_VALUE;
}
