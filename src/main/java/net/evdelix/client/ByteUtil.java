/*
 * Collects unrelated static helpers whose only shared state is the static sharedInstance field.
 * canonicalizeHost hands any host containing a colon to parseIpv6Address and formats the 16 bytes
 * it returns; both, like lookup, pass checked exceptions on unchecked through sneakyThrow.
 * parseSoapResponse turns UPnP SOAP replies into response objects, finding elements through
 * getElementsByTagNameFallback and findChildElement. The device checks near the end read
 * AppInitializer.appContext, so that context must be set before they are called. The rest are
 * argument checks, byte encoders, view tag setters and logging to standard error.
 */
package net.evdelix.client;

import app.math.MathUtil;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.Route;

import okio.Buffer;

import app.soap.response.SuccessResponse;
import app.soap.response.AckResponse;
import app.soap.response.ErrorResponse;
import app.soap.response.ExternalIpResponse;
import app.soap.response.PortMappingResponse;

import app.model.ErrorCode;

import dispatch.AppInitializer;

import org.tinylog.Level;

import disposal.Disposable;
import disposal.ViewDisposables;

import kotlin.jvm.internal.Intrinsics;

import buffer.SegmentedBuffer;

import disposal.Disposable;
import disposal.ViewDisposables;

import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.appcompat.widget.WithHint;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistryOwner;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ByteUtil {
    public static ByteUtil sharedInstance;

    public static boolean isWsl() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            Locale rootLocale = Locale.ROOT;
            // Both strings are lowercased with the root locale so locale-specific case rules
            // cannot change the match.
            if (manufacturer.toLowerCase(rootLocale).contains("microsoft ") && Build.MODEL != null && Build.MODEL.toLowerCase(rootLocale).contains("subsystem ")) {
                return true;
            }
        }
        return false;
    }

    public void start() {
    }

    /**
     * Resolves every address of the host. Zero results give an immutable empty list, one gives an
     * immutable singleton, and more give a mutable ArrayList copy, so the result's mutability
     * depends on the count.
     */
    public List lookup(String str) {
        Intrinsics.checkNotNullParameter(str, "hostname");
        try {
            InetAddress[] allByName = InetAddress.getAllByName(str);
            Intrinsics.checkNotNullExpressionValue(allByName, "getAllByName(hostname)");
            int length = allByName.length;
            if (length == 0) {
                return Collections.emptyList();
            }
            if (length != 1) {
                return new ArrayList(Arrays.asList(allByName));
            }
            return Collections.singletonList(allByName[0]);
        } catch (NullPointerException e) {
            UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of ".concat(str));
            unknownHostException.initCause(e);
            throw sneakyThrow(unknownHostException);
        } catch (UnknownHostException e) {
            // The checked exception leaves unchanged; sneakyThrow lets it pass although lookup
            // declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    public void onResponse(Route route, Response httpResponse) {
        Intrinsics.checkNotNullParameter(httpResponse, "response");
    }

    public void onRequest(HttpUrl parsedUrl) {
        Intrinsics.checkNotNullParameter(parsedUrl, "url");
    }

    public void onHeaders(HttpUrl parsedUrl, List list) {
        Intrinsics.checkNotNullParameter(parsedUrl, "url");
    }

    public void release() {
    }

    public static void log(String str, Level logLevel) {
        // Writes one line to standard error as LOGGER <level>: <message>; nothing is filtered by
        // level.
        System.err.println("LOGGER " + logLevel + ": " + str);
    }

    /**
     * Builds the same line shape as log at ERROR level, with the throwable's class and message in
     * parentheses, e.g. LOGGER ERROR: save failed (java.io.IOException: disk full). A null or
     * empty message leaves only the class name.
     */
    public static void logError(Throwable throwable, String str) {
        Level level = Level.ERROR;
        String name = throwable.getClass().getName();
        String message = throwable.getMessage();
        StringBuilder builder = new StringBuilder(256);
        builder.append("LOGGER ");
        builder.append(level);
        builder.append(": ");
        builder.append(str);
        builder.append(" (");
        builder.append(name);
        if (message != null && !message.isEmpty()) {
            builder.append(": ");
            builder.append(message);
        }
        builder.append(")");
        System.err.println(builder);
    }

    /**
     * Fills in a missing input hint from the nearest ancestor implementing WithHint, so an editor
     * inside a hint-bearing container still reports a hint to the input method.
     */
    public static void applyHintText(View view, EditorInfo editorInfo, InputConnection inputConnection) {
        // Nothing is done without a connection, or when the editor already set its own hint.
        if (inputConnection == null || editorInfo.hintText != null) {
            return;
        }
        // The walk stops at the first parent that is not a View. The first WithHint found wins
        // even if its hint is null.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof WithHint) {
                editorInfo.hintText = ((WithHint) parent).getHint();
                return;
            }
        }
    }

    public static final boolean isUnsafeMethod(String str) {
        Intrinsics.checkNotNullParameter(str, "method");
        // Only the exact upper-case strings GET and HEAD count as safe; every other method,
        // including lower-case get, is reported unsafe.
        return (Intrinsics.areEqual(str, "GET") || Intrinsics.areEqual(str, "HEAD")) ? false : true;
    }

    /**
     * Binary-searches the first segments.length entries of offsets for i + 1. Returns the index of
     * an exact match, or else the first index whose offset exceeds i + 1, so the result lies
     * between 0 and segments.length.
     */
    public static final int binarySearchSegment(SegmentedBuffer segmentedBuffer, int i) {
        Intrinsics.checkNotNullParameter(segmentedBuffer, "<this>");
        int target = i + 1;
        int length = segmentedBuffer.segments.length;
        int[] offsets = segmentedBuffer.offsets;
        Intrinsics.checkNotNullParameter(offsets, "<this>");
        int low = 0;
        int high = length - 1;
        int index;
        while (true) {
            if (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                int value = offsets[mid];
                if (value >= target) {
                    if (value <= target) {
                        index = mid;
                        break;
                    }
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            } else {
                index = -low - 1;
                break;
            }
        }
        // -low - 1 is the usual not-found encoding and the complement turns it back into low. E.g.
        // with offsets {3, 7, 10} and i = 5, the search for 6 probes 7 then 3, ends with low = 1
        // and returns 1; i = 2 finds 3 exactly at index 0.
        return index < 0 ? ~index : index;
    }

    public static final void setBackPressedOwner(View view, OnBackPressedDispatcherOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(owner, "onBackPressedDispatcherOwner");
        // Stores the owner under a fixed tag key so getTag with the same key reads it back. The
        // three setters use three different keys, so they never overwrite one another.
        view.setTag(2131296939, owner);
    }

    public static final void setLifecycleOwner(View view, LifecycleOwner lifecycleOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // A null owner is not rejected here; it is stored as is, replacing any earlier value.
        view.setTag(2131296938, lifecycleOwner);
    }

    public static final void setSavedStateOwner(View view, SavedStateRegistryOwner savedStateOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(2131296940, savedStateOwner);
    }

    /**
     * Starts the animatables in argument order; a null element throws and leaves the later ones
     * unstarted.
     */
    public static void startAll(Animatable... startables) {
        for (Animatable startable : startables) {
            startable.start();
        }
    }

    public static void stopAll(Animatable... startables) {
        for (Animatable startable : startables) {
            startable.stop();
        }
    }

    /**
     * Returns a canonical host string, or null when the input is not a usable host. Text with a
     * colon is treated as an IPv6 literal and everything else as a domain name.
     */
    public static final String canonicalizeHost(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        if (str.contains(":")) {
            // Brackets are stripped by parsing only the inner range, so [::1] and ::1 give the
            // same result.
            InetAddress parseIpv6Address = (str.startsWith("[") && str.endsWith("]")) ? parseIpv6Address(str, 1, str.length() - 1) : parseIpv6Address(str, 0, str.length());
            if (parseIpv6Address == null) {
                return null;
            }
            byte[] address = parseIpv6Address.getAddress();
            // An IPv4-mapped address comes back from InetAddress.getByAddress as a 4-byte
            // Inet4Address and takes the dotted branch below instead.
            if (address.length == 16) {
                // Find the longest run of zero groups to compress as "::"
                int longestRunOffset = -1;
                int longestRunLength = -1;
                int runStart = 0;
                while (runStart < address.length) {
                    int runEnd = runStart;
                    while (runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0) {
                        runEnd += 2;
                    }
                    int runLength = runEnd - runStart;
                    // Runs are measured in bytes, so only runs of at least two zero groups
                    // qualify. The strict > keeps the first of several equally long runs.
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunOffset = runStart;
                        longestRunLength = runLength;
                    }
                    // Adding two steps past the nonzero group that ended the run, since that group
                    // cannot start a run.
                    runStart = runEnd + 2;
                }
                Buffer hostWriter = new Buffer();
                int pos = 0;
                while (pos < address.length) {
                    // For 2001:db8:0:0:0:0:0:1 the run starts at byte 4 with length 10. The loop
                    // writes 2001 and :db8, then one colon at byte 4, jumps to byte 14 and writes
                    // :1, giving 2001:db8::1.
                    if (pos == longestRunOffset) {
                        hostWriter.writeByte(58);
                        pos += longestRunLength;
                        // A run reaching the end needs a second colon, so an all-zero address
                        // prints as :: and fe80:0:0:0:0:0:0:0 prints as fe80::.
                        if (pos == 16) {
                            hostWriter.writeByte(58);
                        }
                    } else {
                        // After a run, this colon pairs with the single colon written at the run
                        // to form the :: before the next group.
                        if (pos > 0) {
                            hostWriter.writeByte(58);
                        }
                        byte high = address[pos];
                        // Each group is printed as an unsigned 16-bit value, so leading zeros
                        // vanish: bytes 0x0d 0xb8 give db8.
                        hostWriter.writeHexadecimalUnsignedLong(((high & 255) << 8) | (address[pos + 1] & 255));
                        pos += 2;
                    }
                }
                return hostWriter.readUtf8();
            }
            if (address.length == 4) {
                return parseIpv6Address.getHostAddress();
            }
            throw new AssertionError("Invalid IPv6 address: '" + str + "'");
        }
        try {
            // IDN.toASCII converts internationalized labels to ASCII and throws
            // IllegalArgumentException on invalid input, which the catch below maps to null.
            String ascii = IDN.toASCII(str);
            Intrinsics.checkNotNullExpressionValue(ascii, "toASCII(host)");
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            String lowerCase = ascii.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
            if (lowerCase.length() == 0) {
                return null;
            }
            int length = lowerCase.length();
            for (int index = 0; index < length; index++) {
                char charAt = lowerCase.charAt(index);
                // Rejects control characters, DEL and anything non-ASCII. Also rejects space, #,
                // %, /, :, ?, @, both square brackets and backslash.
                if (Intrinsics.compare(charAt, 31) <= 0 || Intrinsics.compare(charAt, 127) >= 0 ||  " #%/:?@[\\]".indexOf(charAt) != -1) {
                    return null;
                }
            }
            return lowerCase;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static byte[] defaultIpv4Bytes() {
        // A new array is returned on each call, so a caller may change it without affecting
        // others.
        return new byte[]{0, 0, 0, 1};
    }

    /**
     * Little-endian encoding of the low 32 bits: 0x12345678 becomes 78 56 34 12. Higher bits of
     * the long are dropped by the byte casts.
     */
    public static byte[] intToLeBytes(long value) {
        return new byte[]{(byte) (255 & value), (byte) ((65280 & value) >> 8), (byte) ((16711680 & value) >> 16), (byte) ((value & (-16777216)) >> 24)};
    }

    /**
     * Same order for the low 16 bits: 0x1234 becomes 34 12.
     */
    public static byte[] shortToLeBytes(int value) {
        return new byte[]{(byte) (value & 255), (byte) ((value & 65280) >> 8)};
    }

    public static void addSuppressedException(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed throws IllegalArgumentException when a throwable would suppress
        // itself, so that case is skipped.
        if (throwable != exception) {
            throwable.addSuppressed(exception);
        }
    }

    /**
     * Appends the owner's class name and its identity hash in hex after an opening brace, or null
     * for a null owner.
     */
    public static void appendSimpleName(StringBuilder sb, LifecycleOwner owner) {
        if (owner == null) {
            sb.append("null");
            return;
        }
        String simpleName = owner.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is cut after its last dot
        // instead; a name whose only dot is at index 0 is kept whole.
        if (simpleName.length() <= 0) {
            simpleName = owner.getClass().getName();
            int lastIndexOf = simpleName.lastIndexOf(46);
            if (lastIndexOf > 0) {
                simpleName = simpleName.substring(lastIndexOf + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(owner)));
    }

    /**
     * Walks the whole view tree breadth-first from view, itself included, and runs each view's
     * registered disposables.
     */
    public static final void runViewDisposables(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        ArrayDeque<View> viewTreeIterator = new ArrayDeque<>();
        viewTreeIterator.add(view);
        while (!viewTreeIterator.isEmpty()) {
            View next = viewTreeIterator.poll();
            for (int i = 0; next instanceof ViewGroup && i < ((ViewGroup) next).getChildCount(); i++) {
                viewTreeIterator.add(((ViewGroup) next).getChildAt(i));
            }
            // A view without a holder gets an empty one attached under the same key, so every
            // visited view ends up with a holder even when nothing was registered.
            ViewDisposables viewDisposables = (ViewDisposables) next.getTag(2131296729);
            if (viewDisposables == null) {
                viewDisposables = new ViewDisposables();
                next.setTag(2131296729, viewDisposables);
            }
            ArrayList<Disposable> disposables = viewDisposables.disposables;
            // Iterates from the last index down to 0, so later registrations are disposed before
            // earlier ones.
            for (int lastIndex = disposables.size() - 1; -1 < lastIndex; lastIndex--) {
                disposables.get(lastIndex).dispose();
            }
        }
    }

    public static void checkArgument(String str, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(str);
        }
    }

    public static void checkNonNegative(int i) {
        // Zero passes; the exception carries no message.
        if (i < 0) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Returns 0 when the permission and any app op tied to it are allowed. Returns -1 when the
     * permission itself is denied or no package is found for the uid, and -2 when the app-op check
     * does not give mode 0.
     */
    public static int checkPermissionGranted(Context context, String str) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(str, myPid, myUid) == -1) {
            return -1;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        String op;
        // Before API 23 no app op is looked up, so the permission check alone decides.
        if (sdkInt >= 23) {
            op = AppOpsManager.permissionToOp(str);
        } else {
            op = null;
        }
        if (op == null) {
            return 0;
        }
        // Without a package name, the first package registered for this uid is used.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        int mode;
        if (android.os.Process.myUid() == myUid && Objects.equals(context.getPackageName(), packageName)) {
            // On API 29 and later the op is checked first for the binder's calling uid and, only
            // if that is allowed, again for this app's own uid and op package. checkOpNoThrow
            // checks without recording the access.
            if (sdkInt >= 29) {
                AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
                mode = appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                if (mode == 0) {
                    mode = appOpsManager.checkOpNoThrow(op, myUid, context.getOpPackageName());
                }
            } else {
                if (sdkInt < 23) {
                    return -2;
                }
                // noteProxyOpNoThrow records the access on behalf of packageName rather than only
                // checking it.
                mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
            }
        } else {
            if (sdkInt < 23) {
                return -2;
            }
            mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
        }
        return mode != 0 ? -2 : 0;
    }

    public static void checkPairNonNull(BigInteger[] values, String str) {
        if (values.length != 2 || values[0] == null || values[1] == null) {
            throw new IllegalArgumentException(MathUtil.concat("'", str, "' must consist of exactly 2 (non-null) values"));
        }
    }

    /**
     * When min exceeds max, a value below min gives min and any other value gives max.
     */
    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        // E.g. clampInt(15, 0, 10) is 10 and clampInt(-3, 0, 10) is 0.
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Parses a UPnP SOAP reply into one response object. Any exception while reading or parsing
     * becomes an UNKNOWN_EXCEPTION error carrying the exception text, so nothing is thrown to the
     * caller.
     */
    public static ByteUtil parseSoapResponse(InputStream inputStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the wildcard-namespace lookup in
            // getElementsByTagNameFallback match prefixed element names.
            factory.setNamespaceAware(true);
            try {
                // With external entities off, the parser neither fetches nor expands entities
                // declared outside the document.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            Document document = factory.newDocumentBuilder().parse(inputStream);
            // normalize merges adjacent text nodes, so getTextContent returns whole values.
            document.getDocumentElement().normalize();
            // A UPnPError fault is checked before any action response, so a reply holding one is
            // always an error. Its code and description texts are empty where a child is missing.
            NodeList errorNodes = getElementsByTagNameFallback(document, "UPnPError");
            if (errorNodes.getLength() > 0) {
                Node errorCodeNode = findChildElement(errorNodes, "errorcode");
                Node errorDescriptionNode = findChildElement(errorNodes, "errorDescription");
                return new ErrorResponse(ErrorCode.ERROR_RESPONSE, errorCodeNode != null ? errorCodeNode.getTextContent() : "", errorDescriptionNode != null ? errorDescriptionNode.getTextContent() : "");
            }
            NodeList externalIpNodes = getElementsByTagNameFallback(document, "GetExternalIPAddressResponse");
            if (externalIpNodes.getLength() > 0) {
                Node externalIpNode = findChildElement(externalIpNodes, "newexternalipaddress");
                if (externalIpNode == null) {
                    return new ErrorResponse(ErrorCode.NO_EXTERNAL_IP, "", "");
                }
                // An address the resolver rejects throws and ends in the catch-all error result.
                return new ExternalIpResponse(InetAddress.getByName(externalIpNode.getTextContent()));
            } else if (getElementsByTagNameFallback(document, "AddPortMappingResponse").getLength() > 0) {
                return new SuccessResponse();
            } else {
                if (getElementsByTagNameFallback(document, "DeletePortMappingResponse").getLength() > 0) {
                    return new AckResponse();
                }
                // Checks run in a fixed order: external address, add, delete, then a specific
                // mapping entry. A reply matching none gives UNKNOWN_RESPONSE.
                NodeList mappingNodes = getElementsByTagNameFallback(document, "GetSpecificPortMappingEntryResponse");
                if (mappingNodes.getLength() <= 0) {
                    return new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", "");
                }
                Node enabledNode = findChildElement(mappingNodes, "NewEnabled");
                Node clientNode = findChildElement(mappingNodes, "NewInternalClient");
                Node portNode = findChildElement(mappingNodes, "NewInternalPort");
                Node leaseNode = findChildElement(mappingNodes, "NewLeaseDuration");
                Node descriptionNode = findChildElement(mappingNodes, "NewPortMappingDescription");
                // A mapping entry succeeds only with a NewEnabled child; the result carries just
                // the internal client text, empty when that child is absent.
                if (enabledNode != null) {
                    enabledNode.getTextContent().equals("1");
                    String textContent = clientNode != null ? clientNode.getTextContent() : "";
                    if (portNode != null) {
                        String portText = portNode.getTextContent();
                        try {
                            Integer.parseInt(portText);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (leaseNode != null) {
                        String leaseText = leaseNode.getTextContent();
                        try {
                            Integer.parseInt(leaseText);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (descriptionNode != null) {
                        descriptionNode.getTextContent();
                    }
                    return new PortMappingResponse(textContent);
                }
                return new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", "");
            }
        } catch (Exception e) {
            return new ErrorResponse(ErrorCode.UNKNOWN_EXCEPTION, "", e.toString());
        }
    }

    /**
     * Parses str between start and limit as an IPv6 literal into 16 bytes, returning null on any
     * syntax error. written counts bytes filled so far and compress records where :: appeared.
     */
    public static final InetAddress parseIpv6Address(String str, int start, int limit) {
        byte[] address = new byte[16];
        int pos = start;
        int written = 0;
        int compress = -1;
        int groupOffset = -1;
        while (pos < limit) {
            // Input left over after eight groups is too long.
            if (written == 16) {
                return null;
            }
            int afterColons = pos + 2;
            // A :: may appear only once. It counts as one zero group, and its position is kept for
            // the shift at the end.
            if (afterColons <= limit && str.regionMatches(pos, "::", 0, 2)) {
                if (compress != -1) {
                    return null;
                }
                written += 2;
                compress = written;
                // A trailing ::, as in 1::, ends parsing here.
                if (afterColons == limit) {
                    break;
                }
                groupOffset = afterColons;
            } else {
                // After the first group each group must follow a single colon, unless a dot shows
                // that the last group began an embedded IPv4 part.
                if (written != 0) {
                    if (!str.regionMatches(pos, ":", 0, 1)) {
                        if (str.regionMatches(pos, ".", 0, 1)) {
                            // A trailing IPv4 part replaces the last parsed group
                            int addressOffset = written - 2;
                            int ipv4Start = addressOffset;
                            int partEnd;
                            // Parses dotted decimal octets into the bytes of the last group and
                            // onward. An empty part, a part above 255 or a leading zero followed
                            // by digits fails.
                            for (; groupOffset < limit; groupOffset = partEnd) {
                                if (addressOffset == 16) {
                                    return null;
                                }
                                if (addressOffset != ipv4Start) {
                                    if (str.charAt(groupOffset) != '.') {
                                        return null;
                                    }
                                    groupOffset++;
                                }
                                partEnd = groupOffset;
                                int value = 0;
                                for (; partEnd < limit; partEnd++) {
                                    char charAt = str.charAt(partEnd);
                                    if (Intrinsics.compare(charAt, 48) < 0 || Intrinsics.compare(charAt, 57) > 0) {
                                        break;
                                    }
                                    // value is still 0 after a digit only when that digit was 0,
                                    // so 01 is rejected while a lone 0 is accepted.
                                    if (value == 0 && groupOffset != partEnd) {
                                        return null;
                                    }
                                    value = value * 10 + charAt - 48;
                                    if (value > 255) {
                                        return null;
                                    }
                                }
                                if (partEnd - groupOffset == 0) {
                                    return null;
                                }
                                address[addressOffset] = (byte) value;
                                addressOffset++;
                            }
                            // Exactly four octets must have been written; the loop consumed the
                            // rest of the input, so the IPv4 part ends the address.
                            if (addressOffset == written + 2) {
                                written += 2;
                                break;
                            }
                        }
                        return null;
                    }
                    pos++;
                }
                groupOffset = pos;
            }
            // A group is one to four hex digits, read as an unsigned 16-bit value and stored
            // big-endian in two bytes.
            pos = groupOffset;
            int group = 0;
            for (; pos < limit; pos++) {
                int digitValue = Character.digit(str.charAt(pos), 16);
                if (digitValue == -1) {
                    break;
                }
                group = (group << 4) + digitValue;
            }
            int groupLength = pos - groupOffset;
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }
            int next = written + 1;
            address[written] = (byte) ((group >>> 8) & 255);
            written += 2;
            address[next] = (byte) (group & 255);
        }
        if (written != 16) {
            if (compress == -1) {
                return null;
            }
            int compressedLength = written - compress;
            System.arraycopy(address, compress, address, 16 - compressedLength, compressedLength);
            Arrays.fill(address, compress, 16 - written + compress, (byte) 0);
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, which 16 bytes is not;
            // sneakyThrow passes the checked type through.
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes value as an unsigned big-endian number into out from offset for size bytes,
     * zero-padded on the left; value must lie in [0, bound).
     */
    public static void writeBigIntegerTo(BigInteger bound, BigInteger value, byte[] out, int offset, int size) {
        if (value.signum() < 0 || value.compareTo(bound) >= 0) {
            throw new IllegalArgumentException("Value out of range");
        }
        byte[] byteArray = value.toByteArray();
        // toByteArray is two's complement and may start with a zero sign byte, as 255 gives {0x00,
        // 0xFF}; with size 1, skip drops that byte and only 0xFF is written. Bytes above the
        // lowest size are dropped, so bound must fit in size bytes for value to survive intact.
        int skip = Math.max(0, byteArray.length - size);
        int length = byteArray.length - skip;
        int copyStart = size - length + offset;
        Arrays.fill(out, offset, copyStart, (byte) 0);
        System.arraycopy(byteArray, skip, out, copyStart, length);
    }

    /**
     * Returns the first element child, in list order, whose node name matches ignoring case. Only
     * direct children are searched, not deeper descendants.
     */
    public static Node findChildElement(NodeList nodeList, String str) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            NodeList childNodes = nodeList.item(i).getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node item = childNodes.item(j);
                // Type 1 is Node.ELEMENT_NODE, so text and comment children are skipped.
                if (item.getNodeType() == 1 && item.getNodeName().equalsIgnoreCase(str)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static Drawable getDrawable(Context context, int i) {
        return ContextCompat.getDrawable(context, i);
    }

    /**
     * With a namespace-aware parser getElementsByTagName matches the qualified name, so a prefixed
     * element needs the fallback, which matches the local name in any namespace. The fallback
     * searches only below the document element.
     */
    public static NodeList getElementsByTagNameFallback(Document document, String str) {
        NodeList elementsByTagName = document.getElementsByTagName(str);
        return elementsByTagName.getLength() > 0 ? elementsByTagName : document.getDocumentElement().getElementsByTagNameNS("*", str);
    }

    /**
     * Reports whether any attached USB device has the input device's vendor and product id. A
     * missing UsbManager or any exception gives false.
     */
    public static boolean hasUsbDevice(Context context, InputDevice inputDevice) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService("usb");
            if (usbManager == null) {
                return false;
            }
            for (UsbDevice usbDevice : new ArrayList<>(usbManager.getDeviceList().values())) {
                if (usbDevice.getProductId() == inputDevice.getProductId() && usbDevice.getVendorId() == inputDevice.getVendorId()) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true at the first running animatable; with no arguments the result is false.
     */
    public static boolean anyRunning(Animatable... startables) {
        for (Animatable startable : startables) {
            if (startable.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChromeOs(final Context context) {
        UiModeManager uiModeManager;
        // Returns true only when the device name ends in _cheets or starts with cheets_. A
        // non-null context whose UiModeManager reports mode type 4 returns false without the name
        // being checked.
        if (context == null || (uiModeManager = (UiModeManager) context.getSystemService("uimode")) == null || uiModeManager.getCurrentModeType() != 4) {
            String device = Build.DEVICE;
            if (device != null && device.matches(".+_cheets|cheets_.+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A television: the UI mode is television, or the device has the leanback feature.
     */
    public static boolean isTelevision() {
        // appContext is dereferenced without a check, so AppInitializer must set it before this or
        // the other device checks run.
        Context context = AppInitializer.appContext;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService("uimode");
        // A missing UiModeManager falls through to the leanback feature test.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * A smallest screen width of 600 dp or more.
     */
    public static boolean isTablet() {
        return AppInitializer.appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True on a device without a touchscreen, whose analog stick screens drop every joystick
     * category.
     */
    public static boolean supportsTouchJoysticks() {
        return !AppInitializer.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Buttons are touched or clicked except on a television, whose remote needs focus to reach
     * them; elsewhere they leave focus navigation so a pad's d-pad is not taken as navigation.
     */
    public static boolean shouldDisableFocus() {
        return !isTelevision();
    }

    /**
     * Where the mouse is the system's own pointer (Windows Subsystem for Android, ChromeOS), its
     * buttons are not taken as pad input.
     */
    public static boolean isMouseHandlingDisabled() {
        return isWsl() || isChromeOs(AppInitializer.appContext);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable propagates. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

}
