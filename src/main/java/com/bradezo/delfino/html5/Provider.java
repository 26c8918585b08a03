package com.bradezo.delfino.html5;

import com.bradezo.provider.jce.provider.BradezoProvider;

/**
 * Bradezo JCE provider 인스턴스
 */
public class Provider {
    public static BradezoProvider BRADEZO = new BradezoProvider();
}
