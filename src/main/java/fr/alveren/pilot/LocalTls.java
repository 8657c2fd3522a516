/*
 * Opens a TCP connection to a private IPv4 address and runs a TLS 1.2 pre-shared-key handshake
 * over it, exposing the decrypted streams as input and output. The hex key is decoded before any
 * network activity, and both the caller's char array and the decoded bytes are zeroed whether
 * setup succeeds or fails. The string-address constructors validate the address and use port
 * 48_132, while the full constructor takes an unconnected socket, closes it on any failure and
 * reports every failure as one IOException. After setup, timeout adjusts the read timeout and
 * close tears both layers down.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsPSKIdentity;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

final class LocalTls implements AutoCloseable {
  final InputStream input;
  final OutputStream output;
  private final Socket socket;
  private final TlsClientProtocol protocol;

  /**
   * Turns exactly 64 hex digits into a 32-byte key, two digits per byte, so "a3" gives high 10 and
   * low 3, which is 0xA3. Both upper and lower case parse, and on the first non-hex digit the
   * partly filled key is zeroed before throwing.
   */
  static byte[] decode(char[] hex) throws IOException {
    if (hex.length != 64) throw new IOException("local_key_format");
    final byte[] key = new byte[32];
    for (int i = 0; i < key.length; i += 1) {
      final int high = Character.digit(hex[i * 2], 16);
      final int low = Character.digit(hex[(i * 2) + 1], 16);
      if (high < 0 || low < 0) {
        Arrays.fill(key, (byte) 0);
        throw new IOException("local_key_format");
      }
      key[i] = (byte) ((high << 4) | low);
    }
    return key;
  }

  static InetAddress address(String ip) throws IOException {
    // The regex keeps each part to one to three digits, so parseInt cannot overflow, and values up
    // to 999 still reach the 255 check.
    if (!ip.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) throw new IOException("local_address");
    final String[] parts = ip.split("\\.");
    final byte[] raw = new byte[4];
    for (int i = 0; i < raw.length; i += 1) {
      final int value = Integer.parseInt(parts[i]);
      if (value > 255) throw new IOException("local_address");
      raw[i] = (byte) value;
    }
    final InetAddress result = InetAddress.getByAddress(raw);
    // Only site-local addresses (10/8, 172.16/12, 192.168/16) pass, so a public or loopback
    // address is refused before any connect.
    if (!result.isSiteLocalAddress()) throw new IOException("local_address");
    return result;
  }

  LocalTls(String ip, char[] hex) throws IOException {
    this(address(ip), 48_132, hex, new Socket());
  }

  LocalTls(String ip, char[] hex, Socket socket) throws IOException {
    this(address(ip), 48_132, hex, socket);
  }

  LocalTls(InetAddress ip, int port, char[] hex) throws IOException {
    this(ip, port, hex, new Socket());
  }

  LocalTls(InetAddress ip, int port, char[] hex, Socket candidate) throws IOException {
    byte[] key = null;
    try {
      key = decode(hex);
      candidate.connect(new InetSocketAddress(ip, port), 3_000);
      candidate.setSoTimeout(5_000);
      candidate.setTcpNoDelay(true);
      // The anonymous identity captures this array, and getPSK returns a clone so each caller gets
      // its own copy while this one is zeroed in finally.
      final byte[] secret = key;
      final TlsPSKIdentity identity =
          new TlsPSKIdentity() {
            @Override
            public byte[] getPSK() {
              return secret.clone();
            }

            @Override
            public byte[] getPSKIdentity() {
              return "alveren-sd-v1".getBytes(StandardCharsets.US_ASCII);
            }

            @Override
            public void notifyIdentityHint(byte[] hint) {}

            @Override
            public void skipIdentityHint() {}
          };
      final TlsClientProtocol attempt =
          new TlsClientProtocol(candidate.getInputStream(), candidate.getOutputStream());
      // The handshake is pinned to TLS 1.2 with a single ECDHE-PSK ChaCha20-Poly1305 suite,
      // extended master secret required, a 5 s handshake limit and handshake messages capped at 32
      // KiB.
      attempt.connect(
          new PSKTlsClient(new BcTlsCrypto(new SecureRandom()), identity) {
            @Override
            protected ProtocolVersion[] getSupportedVersions() {
              return ProtocolVersion.TLSv12.only();
            }

            @Override
            protected int[] getSupportedCipherSuites() {
              return new int[] {
                CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256
              };
            }

            @Override
            public int getHandshakeTimeoutMillis() {
              return 5_000;
            }

            @Override
            public int getMaxHandshakeMessageSize() {
              return 32_768;
            }

            @Override
            public boolean requiresExtendedMasterSecret() {
              return true;
            }
          });
      // Fields are assigned only after the handshake returns, so a constructed object always holds
      // a connected, handshaken session.
      socket = candidate;
      protocol = attempt;
      input = protocol.getInputStream();
      output = protocol.getOutputStream();
    } catch (IOException | RuntimeException failure) {
      try {
        candidate.close();
      } catch (IOException ignored) {
      }
      // Close errors are swallowed so the original cause stays attached to this single wrapper
      // exception.
      throw new IOException("local_secure_connection_failed", failure);
    } finally {
      // This runs on success too, so the caller's hex array is always consumed and cannot be
      // reused for a second connection.
      Arrays.fill(hex, '\0');
      if (key != null) Arrays.fill(key, (byte) 0);
    }
  }

  void timeout(int milliseconds) throws IOException {
    // Changes the read timeout on the raw socket, which bounds blocking reads on input instead of
    // the 5 s value set during connect.
    socket.setSoTimeout(milliseconds);
  }

  @Override
  public void close() {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
    try {
      protocol.close();
    } catch (IOException ignored) {
    }
  }
}
