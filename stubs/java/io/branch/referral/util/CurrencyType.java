// Stand-in for the Branch SDK's CurrencyType (io.branch.referral.util): only the currency the
// app uses. Local stub.
package io.branch.referral.util;

public enum CurrencyType {
    INR
}
