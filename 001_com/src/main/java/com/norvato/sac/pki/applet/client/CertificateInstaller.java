/*
 * Installs a fixed set of certificate-authority certificates into the per-user Java deployment
 * trusted CA store and removes two others from that store and from the Windows root store. The
 * certificates are embedded as Base64-encoded byte arrays. The constructor creates the X.509
 * factory and works out the store file path from user.home and os.name. install() then loads or
 * creates the JKS store and parses the embedded certificates into an ordered map of certificate to
 * label. It hands that map to the subclass's registerCertificates, deletes the two unwanted
 * entries, writes the file back and finally edits the Windows root store. keyStore and certFactory
 * are protected state shared with the subclass.
 */
package com.norvato.sac.pki.applet.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Subclasses decide how each certificate is put into keyStore; this class fixes which certificates
 * are offered, their order, which ones are removed, and when the store is saved.
 */
public abstract class CertificateInstaller {
  /**
   * install() replaces this on every call with a store freshly loaded from keyStoreFile, so only
   * changes made during that call, before the write-back, reach the file.
   */
  protected KeyStore keyStore;
  /**
   * Created once in the constructor; parseCertificate and any subclass parsing depend on it being
   * set.
   */
  protected CertificateFactory certFactory;
  /**
   * Fixed at construction from system properties; install() both reads this file, when it exists,
   * and overwrites it.
   */
  private File keyStoreFile;
  /**
   * Each embedded array is decoded once per instance as a field initializer, before the
   * constructor body runs; the bytes are only parsed into certificates inside install().
   */
  private final byte[] publicCaCert = Base64
      .decode("MIIFaTCCA1GgAwIBAgIRAMlT/u64lekYhKuyKmikKn0wDQYJKoZIhvcNAQEFBQAw"
          + "XjELMAkGA1UEBhMCVFcxIzAhBgNVBAoMGkNodW5naHdhIFRlbGVjb20gQ28uLCBM"
          + "dGQuMSowKAYDVQQLDCFlUEtJIFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkw"
          + "HhcNMDcwNTE2MTAxMzU1WhcNMjcwNTE2MTAxMzU1WjBbMQswCQYDVQQGEwJUVzEj"
          + "MCEGA1UECgwaQ2h1bmdod2EgVGVsZWNvbSBDby4sIEx0ZC4xJzAlBgNVBAsMHlB1"
          + "YmxpYyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTCCASIwDQYJKoZIhvcNAQEBBQAD"
          + "ggEPADCCAQoCggEBAJbEUbRogBe+Unld424LbzivM4pQdCnV/uNe7S2287+9fqCx"
          + "njtKfxni/HzwTiShxGlaWcz9oXnnBVgizU1IkGn3U1vbJMaMgOX1CbCYNdj0atYf"
          + "KuxRmtQfPAP6BmUVF74w5znjDJhzWO0wm15xsx+fhb89HzqUDV9gC9aK1LKgoAFh"
          + "Ii8nbGxrKEhZchZlzIHNMxQGgdcAJLUCI5EToKh3/xHWv/KCRJVXOD11AtLmwMdB"
          + "HxGNhIeOUpax0sHRmescUi76tqGp3PDsKz53C2ysLsBf4FykiQSrfKEqyLg+Rxk6"
          + "6ultf41cQLAm4+WwXIvxwqtGEGuoEWNWXdylREsCAwEAAaOCASMwggEfMB8GA1Ud"
          + "IwQYMBaAFB4M97Zn8uGSJglFwFU5Lnc/QkqiMB0GA1UdDgQWBBRxs1AxoBtbe7Km"
          + "WXz9EIw8rTo9ejAOBgNVHQ8BAf8EBAMCAQYwKgYDVR0gBCMwITAJBgdghnYBZAAB"
          + "MAkGB2CGdgFkAAIwCQYHYIZ2AWQAAzASBgNVHRMBAf8ECDAGAQH/AgEAMDkGA1Ud"
          + "HwQyMDAwLqAsoCqGKGh0dHA6Ly9lcGtpLmNvbS50dy9yZXBvc2l0b3J5L0NSTC9D"
          + "QS5jcmwwUgYIKwYBBQUHAQEERjBEMEIGCCsGAQUFBzAChjZodHRwOi8vZXBraS5j"
          + "b20udHcvcmVwb3NpdG9yeS9DZXJ0cy9Jc3N1ZWRUb1RoaXNDQS5wN2IwDQYJKoZI"
          + "hvcNAQEFBQADggIBACCs4ZeBiuv4TX4BOZJnyq6AH6Aq3yAojLj/NbU1O0wMI5y+"
          + "qufAxXSCSAnwrdBwAADzYTt5NTBORkkm7q7P1eQlmvT6iqQaIDkpdJsZFjgHQS6a"
          + "8xBzT3d5+Sm3jEIQoDFgQ1/E6vBepBLXmrkdSd7NZ8QbEY19ggHNniOreycShkMb"
          + "UqX5uG1jyvOHuHzsa1BcLQWh2l1myoxTz2X+jJ5f04fmpveVZgb+CxUyMvCQE4Ac"
          + "wMFU59fxZ8Wkggp6H9bkVrRzXJdS0Su2xK7z5AEW5sf6BbNj8WnfmOejP1nakQdJ"
          + "B+tEPDlmHtisV8yu0dopN9Z2tbx9aDxMlO1MrKF21bzN2nzl+NTaJ/8wEqVSbtNs"
          + "UIVV9+eLgbOcrqcfnZgD5aWQVEpvaiBAZqzZGLA/luc+0w2QbqpiZlGAF4Qi4/a0"
          + "QbGFsNLCXaZW0ioH/kFmTuL2NSVg2zz2xqhFv+k6GNI4amZqz/eEEk1yBQkX1apc"
          + "oz+MRgh8khNYZAVIllEhI78o1nKZYDAFY8lQ28b57GmsMi90M9buIfvQnBf0ly/B"
          + "wGXo/Xpw1mP1oNJCbC/AlfI+Gkfnch/k+SQ5z9Jmwf3ELoY0fE2BxzD49hHDQ+Ah"
          + "Eeyg+X04q/lrynYbxNJoBBQugIiv0GDzzzuNh4FAMWfEAeKf/xck3ABAgNLb");
  /**
   * Parsed in install() and offered to registerCertificates in second position, right after
   * publicCaCert.
   */
  private final byte[] epkiRootCert = Base64
      .decode("MIIFsDCCA5igAwIBAgIQFci9ZUdcr7iXAF7kBtK8nTANBgkqhkiG9w0BAQUFADBe"
          + "MQswCQYDVQQGEwJUVzEjMCEGA1UECgwaQ2h1bmdod2EgVGVsZWNvbSBDby4sIEx0"
          + "ZC4xKjAoBgNVBAsMIWVQS0kgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAe"
          + "Fw0wNDEyMjAwMjMxMjdaFw0zNDEyMjAwMjMxMjdaMF4xCzAJBgNVBAYTAlRXMSMw"
          + "IQYDVQQKDBpDaHVuZ2h3YSBUZWxlY29tIENvLiwgTHRkLjEqMCgGA1UECwwhZVBL"
          + "SSBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIICIjANBgkqhkiG9w0BAQEF"
          + "AAOCAg8AMIICCgKCAgEA4SUP7o3biDN1Z82tH306Tm2d0y8U82N0ywEhajfqhFAH"
          + "SyZbCUNsIZ5qyNUD9WBpj8zwIuQf5/dqIjG3LBXy4P4AakP/h2XGtRrBp0xtInAh"
          + "ijHyl3SJCRImHJ7K2RKilTza6We/CKBk49ZCt0Xvl/T29de1ShUCWH2YWEtgvM3X"
          + "DZoTM1PRYfl61dd4s5oz9wCGzh1NlDivqOx4UXCKXBCDUSH3ET00hl7lSM2XgYI1"
          + "TBnsZfZrxQWh7kcT1rMhJ5QQCtkkO7q+RBNGMD+XPNjX12ruOzjjK9SXDrkb5wdJ"
          + "fzcq+Xd4z1TtW0ado4AOkUPB1ltfFLqfpo0kR0BZv3I4sjZsN/+Z0V0OWQqraffA"
          + "sgRFelQArr5T9rXn4fg8ozHSqf4hUmTFpmfwdQcGlBSBVcYn5AGPF8Fqcde+S/uU"
          + "WH1+ETOxQvdibBjWzwloPn9s9h6PYq2lY9sJpx8iQkEeb5mKPtf5P0B6ebClAZLS"
          + "nT0IFaUQAS2zMnaolQ2zepr7BxB4EW/hj8e6DyUadCrlHJhBmd8hh+iVBmoKs2pH"
          + "dmX2Os+PYhcZewoozRrSgx4hxyy/vv9haLdnG7t4TY3OZ+XkwY63I2binZB1NJip"
          + "NiuKmpS5nezMirH4JYlcWrYvjB9teSSnUmjDhDXiZo1jDiVN1Rmy5nk3pyKdVDEC"
          + "AwEAAaNqMGgwHQYDVR0OBBYEFB4M97Zn8uGSJglFwFU5Lnc/QkqiMAwGA1UdEwQF"
          + "MAMBAf8wOQYEZyoHAAQxMC8wLQIBADAJBgUrDgMCGgUAMAcGBWcqAwAABBRFsMLH"
          + "ClZ87lt4DJX5GFPBphzYEDANBgkqhkiG9w0BAQUFAAOCAgEACbODU1kBPpVJufGB"
          + "uvl2ICO1J2B01GqZNF5sAFPZn/KmsSQHRGoqxqWOeBLoR9lYGxMqXnmbnwoqZ6Yl"
          + "PwZpVnPDimZI+ymBV3QGypzqKOg4ZyYr8dW1P2WT+DZdjo2NQCCHGervJ8A9tDkP"
          + "JXtoUHRVnAxZfVo9QZQlUgjgRywVMRnVvwdVxrsStZf0X4OFunHB2WyBEXYKCrC/"
          + "gpf36j36+uwtqSiUO1bd0lEursC9CBWMd1I0ltabrNMdjmEPNXubrjlpC2JgQCA2"
          + "j6/7Nu4tCEoduL+bXPjqpRugc6bY+G7gMwRfaKonh+3ZwZCc7b3jajWvY9+rGNm6"
          + "5ulK6lCKD2GTHuItGeIwlDWSXQ62B68ZgI9HkFFLLk3dheLSClIKF5r8GrBQAuUB"
          + "o2M3IUxExJtRmREOc5wGj1QupyheRDmHVi03vYVElOEMSyycw5KFNGHLD7ibSkNS"
          + "/jQ6fbjpKdx2qcgw+BRxgMYeNkh0IkFch4LoGHGLQYlE535YW6i4jRPpp2zDR+2z"
          + "Gp1iro2C6pSe3VkQw63d4k3jMdXH7OjysP6SHhYKGvzZ8/gntsm+HbRsZJB/9OTE"
          + "W9c3rkIO3aQab3yIVMUWbuF6aC74Or8NpDyJO3inTmODBCEIZ43ygknQW/2xzQ+D"
          + "hNQ+IIX3Sj0rnP0qCglN6oH4EZw=");

  // HiCOS root CA certificate
  private final byte[] rootCaCert = Base64
      .decode("MIIFYzCCA0ugAwIBAgIRAO7bq64VfoW1uTykycGzeIYwDQYJKoZIhvcNAQELBQAw"
          + "SzELMAkGA1UEBhMCVFcxPDA6BgNVBAoMMyjmuKzoqabnlKgpIEdvdmVybm1lbnQg"
          + "Um9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0xMjAyMjkxNjAwMDBaFw0z"
          + "NzAyMjgxNjAwMDBaMEsxCzAJBgNVBAYTAlRXMTwwOgYDVQQKDDMo5ris6Kmm55So"
          + "KSBHb3Zlcm5tZW50IFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwggIiMA0G"
          + "CSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCILAZFyu1OJH90HVJCgP5by3/vw+KM"
          + "NSVa5AyTtGbdhSHQpD8kjBrZG1bT8wsrBkR9uHqGd5gmUTGD3F5vorv9L9NR4vDh"
          + "IbBNARVxpLD+1nhqnT98BPZh3uWLLmwBKQFCWFa52u5Mcxk+E9k8/XcQxcnYA4+P"
          + "yEuCINLiavuVk61vDhKmNIGiWwmsHQolaCAQFeKRYXDv8J27/cawmzXc3OXtoBrz"
          + "oXptd3QMuMpfokjVc79t5KCKo5RHKTFa7f2rk4bRNG0k1CM924Ad8Pnv6DAnT95s"
          + "y/9m/6L/YcMpPLY+0xxuggNcUSB2gyAVlmRScNdLQ56gcYO/oFbbaKGgMKVeCPc6"
          + "6oWPMSCW8b5jpyl98WjCJAEtof0VgQboEbUPfz8varg81yo/yhNqMtYNFtBx7bB5"
          + "VVm+1pqbxySMYOh/+8rwIf+4EPLcT1F6iQHprdO388/03cThwsDgIgzhcb0Tu7ey"
          + "WQRQEpWW035HfScDx5JgnXS3L9H5Z691Wnb/KSKcHjV1MkB4bfcFH6RxxM9gXYYe"
          + "VEy68r+FjH2z64U/0H/N7zj3Qi2bmWtUrAm9taDr3VzUZOe0X1pWKUOlmaZXPt+t"
          + "EbN8/NwwgYDyBRxardqzqO9u+XnlSOZF6/nJJbZ1uV8Xpw1zU+ePxurkWAi1cVFq"
          + "BFQtifF54vyTtwIDAQABo0IwQDAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUw"
          + "AwEB/zAdBgNVHQ4EFgQUVHovJ+1QZmC489mdbyy1Kq3dCncwDQYJKoZIhvcNAQEL"
          + "BQADggIBAH6cPhVYU+DrwBKbWej+1E0A751/sXW1RpvCG1USEJ931QdayV8iU1lI"
          + "S9l+GH+fstfI+fd4dfbXRzGoyV/JvET9ooSWWI1HezMK6YQ6Y+6HMGPZm34cjL8p"
          + "NQvCIaK2CSj+nXQJaexlEem0yxYS8A1VZ88AbwY1pRDYZdxCIWA8zGE+77ZKA+k3"
          + "KZnY1YWz067R7oVX3K7pBje+FyoI+IaKegXt3Hm5KbZawoyX84Jbl85S7lHm9okF"
          + "BhsCmHRlJH4hZR4qRJFKYSMR29G4zCeD2V4tNpfg5TCZsmIA4HQNztEzVFgb31+b"
          + "FLeJrU5i6dflwL205EpaYCpQ0MUIFp0RShQzeuBCdANvWPHyMTrEzDP+aBiBUX/B"
          + "LQvP2znDGN0sbuzo01wJ/N87B9JCjdyNS2+tLCh3kqYAGfzo3m4yLFwbOVtu2oZp"
          + "uwGOew1qgtpDgeoLCI4xTeyN3sx7byZmnpEd3+iXgXltzlWTM/cbgsaeni/Lacbj"
          + "tupir1w+smtuVruGSNdjN3B4BW7Dy4wo4vZmRd3TLoLQCbtAUxeQ0ExorErRUOQD"
          + "iTPQwvxOsloySrJh5NMBIetjfsbqFwREHextu2Fs5cwAl6ZVMJ26pFMbvFqoin2q"
          + "MTC0eMMfDpF4VlMq4+b/Z8BwbXyT7OQ6GhOVO54CpAdPI2Xf16dO");
  // HiCOS intermediate CA certificate
  private final byte[] intermediateCaCert = Base64
      .decode("MIIFQjCCAyqgAwIBAgIRANY0gtb1e/6Qvq6pwxLh38UwDQYJKoZIhvcNAQELBQAw"
          + "SzELMAkGA1UEBhMCVFcxPDA6BgNVBAoMMyjmuKzoqabnlKgpIEdvdmVybm1lbnQg"
          + "Um9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0xMjAzMDExNjAwMDBaFw0y"
          + "NzAzMDExNjAwMDBaMFYxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIx"
          + "MzAxBgNVBAsMKijmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4"
          + "reW/gzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALUWHsbDBvEpoqDn"
          + "YvORNH8p6UsFhBmrTs5x0enO1HF8I/g+Ah7WE+19/3tgWLZ4Zf4GDKDRTthohckc"
          + "AUq2yU7839WIGEgfHijPEnahAjDuOUx3uDgquu12+OuSCZwl0qUTyyl/wCe76XR7"
          + "eWYW9rtCT+Ef1tEicMzMovk9NR92t3W/Um90AEqlCrxCtcfaHXEKvK4hWBI6F4Ag"
          + "RLqsInu4rJT41cYoao7FdddCc2PVvCchALvsj4/p5k8lY15uvCFBkvZgEyy6IKzp"
          + "OlHdxkcAJx4rh5uGXWdTCLs5f6T9vgNzXIm2pcYyqGq19buwRPaU2U7mE6d6QLUf"
          + "H5AS3GMCAwEAAaOCARQwggEQMB8GA1UdIwQYMBaAFFR6LyftUGZguPPZnW8stSqt"
          + "3Qp3MB0GA1UdDgQWBBR3r9Blh+4dyKn2l6AlRw7JldpxqzAOBgNVHQ8BAf8EBAMC"
          + "AQYwFAYDVR0gBA0wCzAJBgdghnZlAAMAMBIGA1UdEwEB/wQIMAYBAf8CAQAwPQYD"
          + "VR0fBDYwNDAyoDCgLoYsaHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkv"
          + "Q1JMMi9DQS5jcmwwVQYIKwYBBQUHAQEESTBHMEUGCCsGAQUFBzAChjlodHRwOi8v"
          + "MjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DZXJ0cy9Jc3N1ZWRUb1RoaXNDQS5w"
          + "N2IwDQYJKoZIhvcNAQELBQADggIBAF7s9rPtU3/ZlSo+Zl2mxCc1fFk66qidURaa"
          + "H2NbYeuQMUyR05fcWSGbJrhBDII6w8b5KCGumIyg5ByEt1SL0bEjzMOcqkBWbFJp"
          + "mDDmEJhHvKwyHaUoufKkOmaANfQ9KClCJQWl099rHqT0UxhXEEM1BVzoeKrMDUIr"
          + "aG+c77zkSBSUS7m7YPfz/92r+iHqQUMxhcUeGtCKLviBht5VB9nQBoV277Yflipn"
          + "0RPmnyuCBB+2XmEBNKdVZzNaAAYbJ4oielujMXk0MwUal9ZzGOdUKVHTa7k8Mh6w"
          + "xEYvYlKOmpQYtlf8s2wkrp8KVEKO3ot7vZE0N2Nw4yRaOCBFCvF6CzQ3kms86NKV"
          + "xvNXarJBI+PPB7bAunIDaXXcLuEy+xGattInEcFRs6cr1lfyrJ+UBDfJBdf50IAd"
          + "mibMZhyTkK2iWntbwkYYpT5HpTvbjKJh+FFc/PqDHqdfQZuPwSqBdRZUCch1lXru"
          + "5jxo/JSDHYxkbkTO8jHXXRCq/CJS+Ir0LCW/ksBj8BbDB9G6K/YrkIRgVCW+FzLz"
          + "IOei2Mzdws1W/yF/IHD/KJFm+dePyTuXVFL7Q91I227xZcSbNMuoH6Hiot5fh50I"
          + "3TUWZFdvAkEzZoj0PwcTFex8P4QcERAbRd0e4m8RLSyUOsjX65AoyAAQb4mVVOxl" + "cM9X2BQK");

  // Government Certification Authority certificate
  private final byte[] governmentCert = Base64
      .decode("MIIFJTCCAw2gAwIBAgIQCI3SljuLYpwZTjIA2nfOLDANBgkqhkiG9w0BAQsFADA/"
          + "MQswCQYDVQQGEwJUVzEwMC4GA1UECgwnR292ZXJubWVudCBSb290IENlcnRpZmlj"
          + "YXRpb24gQXV0aG9yaXR5MB4XDTEzMDEzMTAzMjIzNFoXDTMzMDEzMTAzMjIzNFow"
          + "RDELMAkGA1UEBhMCVFcxEjAQBgNVBAoMCeihjOaUv+mZojEhMB8GA1UECwwY5pS/"
          + "5bqc5oaR6K2J566h55CG5Lit5b+DMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB"
          + "CgKCAQEAtX7xPZUtp5iBGQvqYghJUoLeyCJJoaTcc1bcOGHij64WUBYpDu8KKEQK"
          + "R1y3zjcDXrLcZX483tmNs92DXSNuBHlx+we1aFyuLpKQVCji97ys3KeMxAEcaXqo"
          + "3cZu8nY3g//zkvX80G4RoCyDR86Z420R3mb0GlVw/9TEK8+oduZqAArEdfionpbE"
          + "K5zZ/8qaaHafgqMBQGuzfccDKLoWRcTzu3S0IvOpVU6pcB0rJOtc4F7c16tQdXfo"
          + "a8sjfcveKKbUQF6AklwugRufHdLqEVpOiGRcDPaHtT6SHJ7D/t+A/rAXMPidcksQ"
          + "rea/E+5+lehqEMHSA/gSLa9Ph+/gDQIDAQABo4IBFjCCARIwHwYDVR0jBBgwFoAU"
          + "1Wcd4Jx6LJzLxZjnHQcmKobsdM0wHQYDVR0OBBYEFNEYZ8NX/hKakWtfXzHqPsKE"
          + "h/u9MA4GA1UdDwEB/wQEAwIBBjAUBgNVHSAEDTALMAkGB2CGdmUAAwMwEgYDVR0T"
          + "AQH/BAgwBgEB/wIBADA+BgNVHR8ENzA1MDOgMaAvhi1odHRwOi8vZ3JjYS5uYXQu"
          + "Z292LnR3L3JlcG9zaXRvcnkvQ1JMMi9DQS5jcmwwVgYIKwYBBQUHAQEESjBIMEYG"
          + "CCsGAQUFBzAChjpodHRwOi8vZ3JjYS5uYXQuZ292LnR3L3JlcG9zaXRvcnkvQ2Vy"
          + "dHMvSXNzdWVkVG9UaGlzQ0EucDdiMA0GCSqGSIb3DQEBCwUAA4ICAQBuDj29K1o3"
          + "rfT72lhocx0vr18PUI5OEVfiMn+cwE8al5UdPgYAMQL4YIdA1rmL5QResEaC03d7"
          + "jFKF1fnGf7rd0k5O47iAa7THDQFtVOks1djLfNecn1l4pdLODWGRNy+DbbqAl87d"
          + "at2HSP5OEOl3nt8TxUVRsJx9TDx1IZC+RhUTT8ryalhlJ9UbxORjqbL3C7mMhviY"
          + "B9aA4aV6AFa1oAsI+LeXIB9xxmk8V8kzX1VhJ00buIAIjScIhvI39zoeF7z39hzy"
          + "Gw9+Av/AnbC4npDvvaLxIhs75LD1Tuh5WY4lk0+/PzdhrK5R0+YaOEoEvpiZljeZ"
          + "QuXJVZ08Re6Omb5XYKZ9hjtp+wAIH97k7spxSOFmP76WBy/5o22vxosfvybTxuM3"
          + "GFih8XlhoL6UYQ2e29WHW9Mj5yDN00TRp9CYWw7p5sS09PQitGKqYx7AYhJnNBy5"
          + "mz4uHLm4nQVI/3jhDb9Xgr+3UHMjz4LM8TQVh2YEDYBYkgH35WhK6pY852yAvIat"
          + "usT8CveFOCjr2uJBXaBgmBr4I5/1oJypzZLmP65VtxSMtA5cmgooVRGAe+QrYufJ"
          + "lGZiIUjmkqpNzh5q6oShkzqJPpqRviug2oZXQb9q9Qgj4zkr8KA5NkYVG+KNWR5V" + "LD9SyuP1AJcZmxUKQtDEZJCJtISXfybg0A==");
  // Government Root CA certificate
  private final byte[] governmentRootCert = Base64
      .decode("MIIGSTCCBDGgAwIBAgIRAP7mJmeBQUNcX66p8ttLpm8wDQYJKoZIhvcNAQEFBQAw"
          + "PzELMAkGA1UEBhMCVFcxMDAuBgNVBAoMJ0dvdmVybm1lbnQgUm9vdCBDZXJ0aWZp"
          + "Y2F0aW9uIEF1dGhvcml0eTAeFw0xMjA5MjgwOTEzMjlaFw0zMjEyMDUxMzIzMzNa"
          + "MD8xCzAJBgNVBAYTAlRXMTAwLgYDVQQKDCdHb3Zlcm5tZW50IFJvb3QgQ2VydGlm"
          + "aWNhdGlvbiBBdXRob3JpdHkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoIC"
          + "AQC2/5c8gb4BWCQnr44BK9ZykjAyG1+bfNTUf+ihYHMwVxAA+lCWJP5Q5ow6ldFX"
          + "eYTVZ1MMKoI+GFy4MCYa1l7GLbIEUQ7v3wxjR+vEEghRK5lxXtVpe+FdyXcdIOxW"
          + "juVhYC386RyA3/pqg7sFtR4jEpyCygrzFB0g5AaPQySZn7YKk1pzGxY5vgW28Yyl"
          + "ZJKPBeRcdvc5w88tvQ7Yy6gOMZvJRg9nU0MEj8iyyIOAX7ryD6uBNaIgIZfOD4k0"
          + "eA/PH07p+4woPN405+2f0mb1xcoxeNLOUNFggmOd4Ez3B66DNJ1JSUPUfr0t4urH"
          + "cWWACOQ2nnlwCjyHKenkkpTqBpIpJ3jmrdc96QoLXvTg1oadLXLLi2RW5vSueKWg"
          + "OTNYPNyoj420ai39iHPplVBzBN8RiD5C1gJ0+yzEb7xs1uCAb9GGpTJXA9ZN9E4K"
          + "mSJ2fkpAgvjJ5E7LUy3Hsbbi08J1J265DnGyNPy/HE7CPfg26QrMWJqhGIZO4uGq"
          + "s3NZbl6dtMIIr69c/aQCb/+4DbvVq9dunxpPkUDwH0ZVbaCSw4nNt7H/HLPLo5wK"
          + "4/7NqrwB7N1UypHdTxOHpPaY7/1J1lcqPKZc9mA3v9g+fk5oKiMyOr5u5CI9ByTP"
          + "isubXVGzMNJxbc5Gim18SjNE2hIvNkvy6fFRCW3bapcOFwIDAQABo4IBPjCCATow"
          + "HwYDVR0jBBgwFoAUzMzvzClgpDuxkrY8+jJij6wlFTswHQYDVR0OBBYEFNVnHeCc"
          + "eiycy8WY5x0HJiqG7HTNMA4GA1UdDwEB/wQEAwIBBjBABgNVHSAEOTA3MAkGB2CG"
          + "dmUAAwEwCQYHYIZ2ZQADAjAJBgdghnZlAAMDMAkGB2CGdmUAAwQwCQYHYIZ2ZQAD"
          + "ADAPBgNVHRMBAf8EBTADAQH/MD0GA1UdHwQ2MDQwMqAwoC6GLGh0dHA6Ly9ncmNh"
          + "Lm5hdC5nb3YudHcvcmVwb3NpdG9yeS9DUkwvQ0EuY3JsMFYGCCsGAQUFBwEBBEow"
          + "SDBGBggrBgEFBQcwAoY6aHR0cDovL2dyY2EubmF0Lmdvdi50dy9yZXBvc2l0b3J5"
          + "L0NlcnRzL0lzc3VlZFRvVGhpc0NBLnA3YjANBgkqhkiG9w0BAQUFAAOCAgEAY5IV"
          + "CK/CMXYyelsy8bSDPzGiiDG9ZcpXvJdDgV2gnU701Q7uJ52tGOk2pg0CL5WjChVz"
          + "Vwmk34jXaBKAQZRF7ruOC3cU2HYfx3IKk8z+CWmVu4PMTmlR5VyPiZoqTfWuiFUP"
          + "7p+krL/b97HWZN2G0ein+++/fcdJnTRyxKDBJIpiwXoNjTgN0QYfSRMFAATng3c7"
          + "clDtSDYiJlnM0iecu2f1xOWSXwpN9zZQ9KiBKsPS8D5WKBBwLvqq4pwxEHbWJael"
          + "UwOzdfW5+P8hzEeuZ7g3BoeoxuPPJACZjgvYUf6Lp1N9HitiwlBYwt1Sk/hggT4r"
          + "ykRCghvY2BN0J5Aago8WAtiPH393yLM0PUAPl260C6H4qJCfft+v1LPFRzimukO0"
          + "8jZDtJinIKjN4ZNiBO4/wpvpBpAsRZQkbwvMeQKqOhEduH+deDg1LgTidtWapK6D"
          + "H4OADQnWfsH96MWrA2OQAU/3n7SGuwDsT3I8oYwXCZ4Za0FMJIcftZuA8soU7bHo"
          + "Tvmiar3DZrvPZE6uq0dHboxVt/4Qsogv+3PMRkqV6X8lk18hzkClEvToQh4xUW2R"
          + "wnXMUCSjca4A59fi12K6chOo3hv0gIe9OQAkSGWrlAOfCERTio8fW8dC+/or/ZgX"
          + "ha+uQ1DoDj7b4KImmT4M6idBYze1/LoKcnizOQs=");

  // TW Government Root CA certificate
  private final byte[] twGovernmentRootCert = Base64
      .decode("MIIFcjCCA1qgAwIBAgIQH51ZWtcvwgZEpYAIaeNe9jANBgkqhkiG9w0BAQUFADA/"
          + "MQswCQYDVQQGEwJUVzEwMC4GA1UECgwnR292ZXJubWVudCBSb290IENlcnRpZmlj"
          + "YXRpb24gQXV0aG9yaXR5MB4XDTAyMTIwNTEzMjMzM1oXDTMyMTIwNTEzMjMzM1ow"
          + "PzELMAkGA1UEBhMCVFcxMDAuBgNVBAoMJ0dvdmVybm1lbnQgUm9vdCBDZXJ0aWZp"
          + "Y2F0aW9uIEF1dGhvcml0eTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIB"
          + "AJoluOzMonWoe/fOW1mKydGGEghU7Jzy50b2iPN86aXfTEc2pBsBHH8eV4qNw8XR"
          + "IePaJD9IK/ufLqGU5ywck9G/GwGHU5nOp/UKIXZ3/6m3xnOUT0b3EEk3+qhZSV1q"
          + "gQdW8or5BtD3cCJNtLdBuTK4sfCxw5w/cP1T3YGq2GN49thTbqGsaoQkclSGxtKy"
          + "yhwOeYHWtXBiCAEuTk8O1RGvqa/lmr/czIdtJuTJV6L7lvnM4T9TjGxMfptTCAts"
          + "F/tnyMKtsc2AtJfcdgEWFelq16TheEfOhtX7MfP6Mb40qij7cEwdScevLJ1tZqa2"
          + "jWR+tSBqnTuBto9AAGdLiYa4zGX+FVPpBMHWXx1E1wovJ5pGfaENda1UhhXcSTvx"
          + "ls4Pm6Dso3pdvtUqdULle96ltqqvKKyskKw4t9VoNSZ63Pc78/1Fm9G7Q3hub/FC"
          + "VGqY8A2tl+lSXunVanLeavcbYBT0peS2cWeqH+riTcFCQP5nRhc4L0c/cZyu5SHK"
          + "YS1tB6iEfC3uUSXxY5Ce/eFXiGvviiNtsea9P63RPZYLhY3Naye7twWb7LuRqQoH"
          + "EgKXTiCQ8P8NHuJBO9NAOueNXdpm5AKwB1KYXA6OM5zCppX7VRluTI6uSw+9wThN"
          + "Xo+EHWbNxWCWtFJaBYmOlXqYwZE8lSOyDvR5tMl8wUohAgMBAAGjajBoMB0GA1Ud"
          + "DgQWBBTMzO/MKWCkO7GStjz6MmKPrCUVOzAMBgNVHRMEBTADAQH/MDkGBGcqBwAE"
          + "MTAvMC0CAQAwCQYFKw4DAhoFADAHBgVnKgMAAAQUA5vwIhP/lSg209yewDL7MTqK"
          + "UWUwDQYJKoZIhvcNAQEFBQADggIBAECASvomyc5eMN1PhnR2WPWus4MzeKR6dBcZ"
          + "TulStbngCnRiqmjKeKBMmo4sIy7VahIkv9Ro04rQ2JyftB8M3jh+Vzj8jeJPXgyf"
          + "qzvS/3WXy6TjZwj/5cAWtUgBfen5Cv8b5Wppv3ghqMKnI6mGq3ZW6A4M9hPdKmaK"
          + "ZEk9GhiHkASfQlK3T8v+R0F2Ne//AHY2RTKbxkaFXeIksB7jSJaYV0eUVXoPQbFE"
          + "JPPB/hprv4j9wabak2BegUqZIJxIZhm1AHlUD7gsL0u8qV1bYH+Mh6XgUmMqvtg7"
          + "hUAV/h62ZT/FS9p+tXo1KaMuephgIqP0fSdOLeq0dDzpD6QzDxARvBMB1uUO07+1"
          + "EqLhRSPAzAhuYbeJq4PjJB7mXQfnHyA+z2fI56wwbSdLaG5LKlwCCDTb+HbkZ6Mm"
          + "nD+iMsJKxYEYMRBWqoTvLQr/uB930r+lWKBi5NdLkXWNiYCYfm3LU05er/ayl4WX"
          + "udpVBrkk7tfGOB5jGxI7leFYrPLfhNVfmS8NVVvmONsuP3LpSIXLuykTjx44Vbnz"
          + "ssQwmSNOXfJIoRIM3BKQCZBUkQM8R+XVyWXgt0t97EfTsws+rZ7QdAAO671RrcDe"
          + "LMDDav7v3Aun+kbfYNucpllQdSNpc5Oy+fwC00fmcc4QAu4njIT/rEUNE1yDMuAl" + "pYYsfPQS");

  /**
   * Steps run in a fixed order: load or create the store, register the five certificates, delete
   * the two unwanted Java entries, write the file, then edit the Windows root store. An exception
   * outside the guarded deletions stops the sequence where it occurs, and later steps do not run.
   */
  public void install() throws Throwable {
    // The store file is read as JKS, so an existing file in another keystore format fails at load
    // and install() ends before anything is written.
    keyStore = KeyStore.getInstance("JKS");
    if (keyStoreFile.exists()) {
      try (FileInputStream in = new FileInputStream(keyStoreFile)) {
        // Passing a null password loads the entries without an integrity check, so no password is
        // needed to read an existing file.
        keyStore.load(in, null);
      }
    } else {
      // mkdirs creates any missing directories so the FileOutputStream below can create the file;
      // its boolean result is not checked, so a failure shows up later as an exception when the
      // file is opened for writing.
      keyStoreFile.getParentFile().mkdirs();
      // Loading from a null stream initializes an empty store; a KeyStore must be loaded before
      // any other method is called on it.
      keyStore.load(null, null);
    }
    // LinkedHashMap keeps insertion order, so registerCertificates sees the five certificates in
    // the order put below. Keys compare with X509Certificate.equals, which compares encodings, so
    // a repeated certificate would keep its first position but take the later label.
    LinkedHashMap<X509Certificate, String> certs =
        new LinkedHashMap<X509Certificate, String>();
    // parseCertificate throws CertificateException for bytes that are not a certificate, which
    // aborts install() before the store file is touched.
    certs.put(parseCertificate(publicCaCert), "Public Certification Authority");
    certs.put(parseCertificate(epkiRootCert),
        "ePKI Root Certification Authority");
    certs.put(parseCertificate(governmentCert),
        "Government Certification Authority");
    certs.put(parseCertificate(governmentRootCert),
        "Government Root Certification Authority");
    certs.put(parseCertificate(twGovernmentRootCert),
        "TW Government Root Certification Authority");
    // Called while keyStore is loaded but before the deletions and the write-back, so whatever the
    // subclass adds to keyStore here is saved by the store call below.
    registerCertificates(certs);
    // delete Root CA certificate from the Java trusted store
    X509Certificate rootCert = parseCertificate(rootCaCert);
    try {
      // getCertificateAlias returns the alias of an entry holding this exact certificate, or null
      // when none does; equalsIgnoreCase(null) is false, so an absent certificate is a no-op. The
      // entry is removed only under that alias: "root_ca" matches, while the same certificate
      // stored as "myroot" stays.
      if ("ROOT_CA".equalsIgnoreCase(keyStore.getCertificateAlias(rootCert))) {
        keyStore.deleteEntry("ROOT_CA");
      }
    } catch (Exception e) {
      // Catching here means a failed lookup or delete skips only this removal; install() carries
      // on to the intermediate certificate and the write-back.
      e.printStackTrace();
    }
    // delete Intermediate CA certificate from the Java trusted store
    X509Certificate intermediateCert = parseCertificate(intermediateCaCert);
    try {
      // Same rule as the root removal: the intermediate certificate is deleted only when it is
      // stored under the alias INTERMEDIATE_CA, compared ignoring case.
      if ("INTERMEDIATE_CA".equalsIgnoreCase(keyStore
          .getCertificateAlias(intermediateCert))) {
        keyStore.deleteEntry("INTERMEDIATE_CA");
      }
    } catch (Exception e) {
      // A failure is printed and install() continues, so the store is still written even if this
      // removal did not happen.
      e.printStackTrace();
    }
    // This must follow every change above, because only these lines write keyStore back to disk.
    // Deletions made after it would be lost. The store is encoded in memory first, so a failure
    // there leaves the file as it was.
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    // Encoding into memory means a KeyStoreException or IOException thrown here stops install()
    // before the FileOutputStream is opened.
    keyStore.store(stored, "".toCharArray());
    // Opening a FileOutputStream truncates the existing file, so the whole store is replaced by
    // the bytes encoded above in one write.
    try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
      out.write(stored.toByteArray());
    }
    // delete HiCOS root CA certificate from the Windows root store
    KeyStore mskeyStore = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
    // A null stream and password load the current contents of the Windows root store so aliases
    // can be looked up.
    mskeyStore.load(null, null);
    try {
      // The lookup reuses rootCert parsed earlier, matching by certificate; it is deleted only
      // when its alias equals the literal ignoring case, otherwise nothing happens.
      if ("CHT HiCOS ROOT CA".equalsIgnoreCase(mskeyStore
          .getCertificateAlias(rootCert))) {
        mskeyStore.deleteEntry("CHT HiCOS ROOT CA");
      }
    } catch (Exception e) {
      // Failures are printed so that the intermediate removal below is still attempted.
      e.printStackTrace();
    }
    // delete HiCOS intermediate CA certificate from the Windows root store
    try {
      // Same pattern for the intermediate certificate: a null alias or a different alias leaves
      // the store unchanged.
      if ("CHT HiCOS INTERMEDIATE CA".equalsIgnoreCase(mskeyStore
          .getCertificateAlias(intermediateCert))) {
        mskeyStore.deleteEntry("CHT HiCOS INTERMEDIATE CA");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Printed to standard output only when no step outside the try blocks threw; a failed guarded
    // deletion still reaches this line.
    System.out.println("finish");
  }

  /**
   * Receives parsed certificates as keys and human-readable labels as values, in insertion order.
   * It is called once per install(), after keyStore is loaded and before it is saved.
   */
  public abstract void registerCertificates(
      LinkedHashMap<X509Certificate, String> aliasAndCerts);

  /**
   * The digest covers the certificate's full DER encoding, so two certificates match only if they
   * are byte-identical. algo must be a MessageDigest name, otherwise NoSuchAlgorithmException is
   * thrown. For example, "SHA-1" gives 20 digest bytes and "SHA-256" gives 32, before they are
   * passed to Hex.toHexString.
   */
  public String fingerprint(X509Certificate cert, String algo)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    // getInstance throws NoSuchAlgorithmException for an unknown name before the certificate is
    // encoded.
    MessageDigest digest = MessageDigest.getInstance(algo);
    digest.update(cert.getEncoded());
    // Hex.toHexString writes two characters per byte, so a SHA-1 fingerprint is 40 characters long
    // and a SHA-256 one is 64.
    return Hex.toHexString(digest.digest());
  }

  public CertificateInstaller() {
    // Both assignments share one try block, so a throwable from the factory lookup also skips the
    // path assignment. The throwable is printed rather than rethrown, so construction itself
    // always completes.
    try {
      certFactory = CertificateFactory.getInstance("X.509");
      keyStoreFile = new File(getKeyStorePath());
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private X509Certificate parseCertificate(byte[] installCert)
      throws CertificateException {
    // The factory was created for X.509, so the cast holds for any certificate it parses. Each
    // call wraps the array in a new stream and returns a new certificate object.
    return (X509Certificate) certFactory.generateCertificate(
        new ByteArrayInputStream(installCert));
  }

  // Java deployment trusted CA store in the user's profile
  private String getKeyStorePath() {
    StringBuilder keyStorePath = new StringBuilder(System.getProperty("user.home"));
    String os = System.getProperty("os.name");
    // The match is on exact strings, so only these two names choose the Application Data layout;
    // any other os.name, including other Windows versions, takes the LocalLow branch.
    if (os.equals("Windows 2000") || os.equals("Windows XP"))
      keyStorePath.append(
          "\\Application Data\\Sun\\Java\\Deployment\\security\\trusted.cacerts");
    else
      keyStorePath.append(
          "\\AppData\\LocalLow\\Sun\\Java\\Deployment\\security\\trusted.cacerts");
    // The string is built once in the constructor; install() never recomputes it, so later changes
    // to system properties do not move the store file.
    return keyStorePath.toString();
  }
}
