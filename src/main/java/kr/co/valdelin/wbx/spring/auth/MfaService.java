/*
 * Runs TOTP two-factor login for a user. setupMfa stores a fresh random secret, encrypted, as an
 * unverified record and returns it with an otpauth URI. verifySetup checks a first code, marks the
 * record verified, stores hashed one-time backup codes and sets the user's MFA flag. verifyLogin
 * and verifyBackupCode are the checks used at login, and disableMfa removes the record and clears
 * the flag. The Base32 secret is decrypted for each check, and codes are recomputed with HMAC-SHA1
 * over the current time step, so verifyLogin only succeeds after setupMfa and then verifySetup.
 */
package kr.co.valdelin.wbx.spring.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.valdelin.wbx.spring.common.BusinessException;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * TOTP MFA service.
 */
@Service
@RequiredArgsConstructor
@Slf4j
@ConditionalOnProperty(name = "wbx.spring.mfa.enabled", havingValue = "true")
public class MfaService {

    private final TotpSecretRepository totpRepo;
    private final WbxUserRepository userRepo;
    private final WbxSpringProperties props;
    private final PasswordEncoder passwordEncoder;
    private final ObjectMapper objectMapper;

    /**
     * One shared generator supplies both the TOTP secret bytes and the backup code numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String AES_ALGORITHM = "AES";
    private static final String BASE32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Setup TOTP for user (generates secret + QR code data) */
    @Transactional
    public Map<String, String> setupMfa(Long userId) {
        var user = userRepo.findById(userId)
                .orElseThrow(() -> new BusinessException("User not found"));
        // 사용 중인 MFA의 검증된 secret과 백업 코드는 비활성화 전까지 지우지 않는다
        if (user.isMfaEnabled()) {
            throw new BusinessException("MFA is already enabled. Disable it first.", "MFA_ALREADY_ENABLED");
        }

        // Remove existing if any
        totpRepo.findByUserId(userId).ifPresent(existing -> totpRepo.delete(existing));

        // Generate TOTP secret
        String secret = generateSecret();
        // Only the encrypted form is saved; the plain secret leaves this service only in the
        // response below.
        String encrypted = encrypt(secret);

        // Save unverified secret
        var totp = WbxTotpSecret.builder()
                .userId(userId)
                .encryptedSecret(encrypted)
                .verified(false)
                .build();
        totpRepo.save(totp);

        // Generate otpauth URI for QR code
        String issuer = uriEncode(props.getMfa().getTotpIssuer());
        // Digits and period come from the same properties that verifyCode reads, so changing them
        // after setup puts already enrolled authenticator apps out of step.
        String otpauthUri = String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s&digits=%d&period=%d",
                issuer, uriEncode(user.getEmail()), secret, issuer,
                props.getMfa().getTotpDigits(), props.getMfa().getTotpPeriod());

        // The otpauth_uri and qr_data entries hold the same string, and the raw secret is included
        // for manual entry into an app.
        return Map.of(
                "secret", secret,
                "otpauth_uri", otpauthUri,
                "qr_data", otpauthUri
        );
    }

    /** Verify TOTP code to complete setup */
    @Transactional
    public Map<String, Object> verifySetup(Long userId, String code) {
        var totp = totpRepo.findByUserId(userId)
                .orElseThrow(() -> new BusinessException("MFA not initialized. Call setup first."));

        // This throws a BusinessException if the stored ciphertext can't be decrypted with the
        // current key, for example after the JWT secret has changed since setup.
        String secret = decrypt(totp.getEncryptedSecret());
        if (!verifyCode(secret, code)) {
            throw new BusinessException("Invalid TOTP code", "MFA_INVALID_CODE");
        }

        // Generate and hash backup codes
        List<String> backupCodes = generateBackupCodes(8);
        // Only the hashes are stored, so the plain codes in this method's result can never be
        // shown again.
        List<String> hashedCodes = backupCodes.stream()
                .map(passwordEncoder::encode)
                .collect(Collectors.toList());

        // The hashes are stored as one JSON array string, which verifyBackupCode reads back and
        // rewrites.
        try {
            totp.setBackupCodes(objectMapper.writeValueAsString(hashedCodes));
        } catch (Exception e) {
            throw new BusinessException("Failed to save backup codes");
        }

        totp.setVerified(true);
        totpRepo.save(totp);

        // Update user
        var user = userRepo.findById(userId).orElseThrow();
        user.setMfaEnabled(true);
        userRepo.save(user);

        log.info("MFA enabled for user: {}", user.getEmail());

        return Map.of("detail", "MFA enabled successfully", "backup_codes", backupCodes);
    }

    /** Verify TOTP code during login */
    public boolean verifyLogin(Long userId, String code) {
        var totp = totpRepo.findByUserId(userId)
                .orElseThrow(() -> new BusinessException("MFA not configured"));

        // An unfinished setup is reported by an exception, not by false, so callers must treat the
        // two outcomes differently.
        if (!totp.isVerified()) {
            throw new BusinessException("MFA setup not completed");
        }

        String secret = decrypt(totp.getEncryptedSecret());
        return verifyCode(secret, code);
    }

    /** Verify backup code */
    @Transactional
    public boolean verifyBackupCode(Long userId, String backupCode) {
        var totp = totpRepo.findByUserId(userId)
                .orElseThrow(() -> new BusinessException("MFA not configured"));

        try {
            List<String> hashedCodes = objectMapper.readValue(totp.getBackupCodes(),
                    new TypeReference<List<String>>() {});

            // Each hash is tested with matches because the encoder's output can't be recomputed
            // and looked up, so the check scans every stored code.
            for (int i = 0; i < hashedCodes.size(); i++) {
                if (passwordEncoder.matches(backupCode, hashedCodes.get(i))) {
                    // Remove used backup code
                    hashedCodes.remove(i);
                    // The method returns right after the removal, so the shifted indexes are never
                    // used; saving the shortened list makes each code work once.
                    totp.setBackupCodes(objectMapper.writeValueAsString(hashedCodes));
                    totpRepo.save(totp);
                    log.info("Backup code used for user ID: {}", userId);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure here, such as an unreadable JSON value, is logged and ends in false.
            log.error("Failed to verify backup code", e);
        }
        return false;
    }

    /** Disable MFA for user */
    @Transactional
    public void disableMfa(Long userId) {
        // Deletes the secret and backup codes even if none exist; a missing user is skipped
        // without error.
        totpRepo.deleteByUserId(userId);
        userRepo.findById(userId).ifPresent(user -> {
            user.setMfaEnabled(false);
            userRepo.save(user);
        });
        log.info("MFA disabled for user ID: {}", userId);
    }

    /** Check if MFA is required for user */
    public boolean isMfaRequired(WbxUser user) {
        // The global switch is checked first, then the user's own enrolment, before the
        // forced-enrolment settings.
        if (!props.getMfa().isEnabled()) return false;
        if (user.isMfaEnabled()) return true;
        if (props.getMfa().isForceForExternal() && user.getSsoProvider() == null) return true;
        return props.getMfa().isForceForInternal();
    }

    // --- Internal TOTP implementation ---

    private boolean verifyCode(String secret, String code) {
        int digits = props.getMfa().getTotpDigits();
        int period = props.getMfa().getTotpPeriod();
        // Example with period 30: at 95 s since the epoch, timeStep is 3, so the loop accepts
        // codes for steps 2 to 4, which cover 60 to 149 s.
        long timeStep = System.currentTimeMillis() / 1000 / period;

        // Check current and previous/next time steps (tolerance)
        for (int i = -1; i <= 1; i++) {
            String generated = generateTotpCode(secret, timeStep + i, digits);
            // An exact string match, so leading zeros count and a null code never matches.
            if (generated.equals(code)) {
                return true;
            }
        }
        return false;
    }

    private String generateTotpCode(String base32Secret, long timeStep, int digits) {
        try {
            byte[] key = base32Decode(base32Secret);
            // The time step is written as an 8-byte big-endian counter, highest byte first.
            byte[] data = new byte[8];
            for (int i = 7; i >= 0; i--) {
                data[i] = (byte) (timeStep & 0xff);
                timeStep >>= 8;
            }

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(data);

            // The low nibble of the last byte gives an offset of 0 to 15, so the read reaches at
            // most hash[18] of the 20-byte SHA-1 result.
            int offset = hash[hash.length - 1] & 0x0F;
            // Masking the top byte with 0x7F clears the sign bit, so the 31-bit value is never
            // negative.
            int binary = ((hash[offset] & 0x7F) << 24)
                    | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8)
                    | (hash[offset + 3] & 0xFF);

            // With 6 digits the value is taken mod 1000000, and the format pads it, so 4217
            // becomes "004217".
            int otp = binary % (int) Math.pow(10, digits);
            return String.format("%0" + digits + "d", otp);
        } catch (Exception e) {
            throw new BusinessException("TOTP generation failed");
        }
    }

    /** otpauth URI의 label과 issuer용 인코딩 (공백은 %20, '+'는 %2B) */
    private static String uriEncode(String value) {
        // URLEncoder turns a literal '+' into %2B and a space into '+', so this replace changes
        // only the spaces, for example "My App" to "My%20App".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String generateSecret() {
        // 20 bytes make 160 bits, exactly 32 Base32 characters, so the secret has no partial group
        // and no '=' padding.
        byte[] bytes = new byte[20]; // 160 bits
        RANDOM.nextBytes(bytes);
        return base32Encode(bytes);
    }

    private List<String> generateBackupCodes(int count) {
        return IntStream.range(0, count)
                .mapToObj(i -> {
                    // The range runs from 10000000 to 99999999, so every code has exactly 8
                    // digits.
                    int code = 10000000 + RANDOM.nextInt(90000000);
                    return String.valueOf(code);
                })
                .collect(Collectors.toList());
    }

    private String encrypt(String plainText) {
        try {
            byte[] key = getAesKey();
            // decrypt must use this same transformation and key, or stored secrets can't be read
            // back.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes()));
        } catch (Exception e) {
            throw new BusinessException("Encryption failed");
        }
    }

    private String decrypt(String cipherText) {
        try {
            byte[] key = getAesKey();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)));
        } catch (Exception e) {
            throw new BusinessException("Decryption failed");
        }
    }

    private byte[] getAesKey() {
        String secret = props.getJwt().getSecret();
        byte[] keyBytes = secret.getBytes();
        // copyOf cuts a longer secret to 32 bytes or pads a shorter one with zero bytes, giving an
        // AES-256 key tied to the JWT secret.
        return Arrays.copyOf(keyBytes, 32);
    }

    private String base32Encode(byte[] data) {
        StringBuilder result = new StringBuilder();
        int buffer = 0;
        int bitsLeft = 0;

        for (byte b : data) {
            // High bits overflow out of the int, but only the lowest bitsLeft bits are read, and
            // bitsLeft stays below 13.
            buffer = (buffer << 8) | (b & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                result.append(BASE32_CHARS.charAt((buffer >> (bitsLeft - 5)) & 0x1F));
                bitsLeft -= 5;
            }
        }
        // Leftover bits are shifted up into one final 5-bit character; for a 20-byte secret
        // nothing is left.
        if (bitsLeft > 0) {
            result.append(BASE32_CHARS.charAt((buffer << (5 - bitsLeft)) & 0x1F));
        }
        return result.toString();
    }

    private byte[] base32Decode(String base32) {
        // Lower case is accepted, and spaces, '=' padding and any other characters outside the
        // alphabet are dropped before decoding.
        String upper = base32.toUpperCase().replaceAll("[^A-Z2-7]", "");
        // 32 characters give 160 bits, or 20 bytes; trailing bits that don't fill a byte are
        // discarded.
        byte[] result = new byte[upper.length() * 5 / 8];
        int buffer = 0;
        int bitsLeft = 0;
        int index = 0;

        for (char c : upper.toCharArray()) {
            buffer = (buffer << 5) | BASE32_CHARS.indexOf(c);
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                result[index++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        // This trims the array to the bytes actually written.
        return Arrays.copyOf(result, index);
    }
}
