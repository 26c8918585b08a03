/*
 * Creates one Bouncy Castle provider when the class loads and shares it through a static field.
 */
package com.bradezo.delfino.html5;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Bradezo JCE provider 인스턴스
 */
public class Provider {
    public static BouncyCastleProvider BRADEZO = new BouncyCastleProvider();
}
