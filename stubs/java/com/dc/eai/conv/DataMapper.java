// Stand-in for the platform's data mapper contract: fills a CompositeData from source data per a MapperConfig.
package com.dc.eai.conv;

import com.dc.eai.config.MapperConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.CompositeDataSet;

public interface DataMapper {

	/**
	 * Maps the data of the set (expressions name them, e.g. "in.acct") into dest.
	 */
	void map(CompositeDataSet set, CompositeData dest);

	/**
	 * Maps src, known to expressions as "in", into dest.
	 */
	void map(CompositeData src, CompositeData dest);

	void setMapperConfig(MapperConfig config);
}
