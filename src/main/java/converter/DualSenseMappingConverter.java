package converter;

import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxSisuTokenResult;
import com.bellarex.xbxplay.enumeration.DualSenseMappingType;

import gamepad.InputDeviceHelper;

import java.util.List;

public final class DualSenseMappingConverter {

    /**
     * MAPPING_ONE is the regular DualSense axis layout and MAPPING_TWO the faulty one.
     */
    public static InputDeviceHelper.DualSenseMappingType2 toMappingType(DualSenseMappingType mappingType) {
        if (mappingType == null) {
            return InputDeviceHelper.DualSenseMappingType2.AUTO;
        }
        switch (mappingType) {
            case MAPPING_ONE:
                return InputDeviceHelper.DualSenseMappingType2.DEFAULT_MAPPING;
            case MAPPING_TWO:
                return InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE;
            default:
                return InputDeviceHelper.DualSenseMappingType2.AUTO;
        }
    }

    /**
     * The default region, else the one with the lowest fallback priority; an empty region when
     * the list is empty.
     */
    public static XBoxXHomeLoginResult.Region pickRegion(List<XBoxXHomeLoginResult.Region> regions) {
        XBoxXHomeLoginResult.Region selected = null;
        if (regions != null) {
            for (XBoxXHomeLoginResult.Region region : regions) {
                if (region == null) {
                    continue;
                }
                if (region.isDefault()) {
                    return region;
                }
                if (selected == null || (region.getFallbackPriority() >= 0
                        && (selected.getFallbackPriority() < 0 || region.getFallbackPriority() < selected.getFallbackPriority()))) {
                    selected = region;
                }
            }
        }
        return selected != null ? selected : new XBoxXHomeLoginResult.Region();
    }

    /**
     * The gamertag claim ("gtg") of the XSTS token's user claims.
     */
    public static String getUserName(XBoxSisuTokenResult tokenResult) {
        return tokenResult.getAuthorizationToken().getDisplayClaims().getXui().get(0).get("gtg");
    }
}
