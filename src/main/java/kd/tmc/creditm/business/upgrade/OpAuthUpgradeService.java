/*
 * Supplies the parent upgrade with authorization entries, one per entity, pairing each entity
 * number with its new permission item id.
 */
package kd.tmc.creditm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

public class OpAuthUpgradeService extends AbstractAuthUpgradeService {
	private final static String PERM_QXFBD0015 = "3C48328SEO37";
	private final static String PERM_QXX0365 = "0K6+MBJJU854";

	@Override
	protected List<Object[]> getAppIdEntNumMapObjList() {
		List<Object[]> list = new ArrayList<>(10);
		list.add(buildAuthObj("cfm_creditlimit", PERM_QXFBD0015));
		list.add(buildAuthObj("creditm_limitsumrpt", PERM_QXX0365));
		return list;
	}

	private Object[] buildAuthObj(String entity, String newPerm) {
		// Same five-element layout as the param entries in ImportAndExportAuthUpgradeService, with
		// the entity number in both entity positions.
		return new Object[] {entity, "47150e89000000ac", entity, newPerm, new Long[0]};
	}

}
