/*
 * Supplies a newly constructed OAuthClient on each get call, so every call yields its own
 * instance.
 */
package ai.welratec.typeless2;

import java.util.function.Supplier;

/** Supplies a new OAuthClient. */
public final class OAuthClientSupplier implements Supplier<OAuthClient> {
  @Override
  public final OAuthClient get() {
    return new OAuthClient();
  }
}
