package com.talnolio.myjrebel.client;

/**
 * The sign-in service's answer to a referral URL request.
 */
public class ReferralUrlEnvelope {

  public final String referralUrl;

  public ReferralUrlEnvelope(String referralUrl) {
    this.referralUrl = referralUrl;
  }
}
