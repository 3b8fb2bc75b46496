/*
 * Thread factory that names each thread "speech-tls" and marks it as a daemon, so these threads
 * never keep the JVM alive on their own.
 */
package ai.welratec.typeless2;

import java.util.concurrent.ThreadFactory;

public final class SpeechThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable job) {
      Thread thread = new Thread(job, "speech-tls");
      thread.setDaemon(true);
      return thread;
   }
}
