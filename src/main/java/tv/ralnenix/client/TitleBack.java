/*
 * Runnable that hands a back request to MainActivity.cancelPendingTitle.
 */
package tv.ralnenix.client;

final class TitleBack implements Runnable {
  private final MainActivity a;
  TitleBack(MainActivity a) { this.a = a; }
  @Override public void run() { a.cancelPendingTitle(); }
}
