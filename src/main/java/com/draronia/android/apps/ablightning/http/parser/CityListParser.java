/*
 * Builds a CityList from a reply where each city element holds one city name. The outer loop scans
 * the whole document and adds a City for each city tag, in document order. It also records status
 * and info, and throws once at the end if the status reports an error.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.City;
import com.draronia.android.apps.ablightning.types.CityList;
import com.draronia.android.apps.ablightning.types.Group;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CityListParser extends AbstractParser<CityList> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "CityListParser";
    private static final boolean DEBUG = false;

    @Override
    protected CityList parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        CityList citylist = new CityList();
        
        Group<City> cities = new Group<City>();
        // Attached before parsing, so a reply with no city tags gives an empty list.
        citylist.setCities(cities);
        
        String name;
        String info = null;
        
        int status = 0;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                
                if ("status".equals(name)) {
                    status = parseInt(parser.nextText(), 0);
                    continue;
                }
                
                if ("info".equals(name)) {
                    info = parser.nextText();
                    continue;
                }
                
                if ("city".equals(name)) {
                    City city = new City();
                    cities.add(city);
                    
                    // An empty city element yields an empty name. A city element with child
                    // elements makes nextText fail, which parse reports as ParseException.
                    city.setName(parser.nextText());
                }
            }
        }
        
        // Status 0 (missing) or 200 passes. Anything else throws with the info text, which may be
        // null.
        if(status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        
        return citylist;
    }
}
