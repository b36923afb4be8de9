/*
 * Stand-in for the Daum Ad@m SDK, an ad service that no registry here serves: it requests no ads.
 */
package net.daum.adam.publisher.impl;

public class AdError {
}
