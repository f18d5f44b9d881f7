// Stand-in for Google Play services' Api (play-services-base): a named token that
// GoogleApiClient.Builder.addApi accepts (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
  public interface ApiOptions {
    interface NotRequiredOptions extends ApiOptions {}

    final class NoOptions implements NotRequiredOptions {
      private NoOptions() {}
    }
  }

  private final String name;

  /** The real constructor takes internal client builders; a stand-in API only needs its name. */
  public Api(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
