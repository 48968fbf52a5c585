/*
 * Legacy provider whose behaviour comes entirely from BaseLocationProvider.
 */
package location.legacy;

import location.BaseLocationProvider;

public class LegacyProviderImpl extends BaseLocationProvider implements LegacyProvider {

}
