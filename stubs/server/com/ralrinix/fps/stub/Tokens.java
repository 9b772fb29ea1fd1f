/*
 * Stand-in for the bank's token signing, shared by the OpenID server stand-in and the payment
 * server stand-in (the real sign-in service can't be had here): access tokens are RS256 JWTs whose
 * subject is the bank user, signed with a key made for this run; the payment server accepts a
 * bearer token only when the signature checks out and it hasn't expired.
 */
package com.ralrinix.fps.stub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public final class Tokens {

    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Tokens() {
    }

    public static String issue(String user, Map<String, Object> claims, long lifetimeMillis) {
        return Jwts.builder().setClaims(claims).setSubject(user)
                .setExpiration(new Date(System.currentTimeMillis() + lifetimeMillis))
                .signWith(SignatureAlgorithm.RS256, KEYS.getPrivate()).compact();
    }

    /** The user of an "Authorization: Bearer ..." header, or null when it isn't a valid token. */
    public static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        try {
            Claims claims = Jwts.parser().setSigningKey(KEYS.getPublic())
                    .parseClaimsJws(authorization.substring(7)).getBody();
            return claims.getSubject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
