/*
 * Numbers the paper layouts and maps integer codes back to them through a table built once when
 * the enum class loads; codes that match no constant fall back to PaperType_NONE.
 */
package com.brasalix.pixelpresscapture;

import java.util.HashMap;
import java.util.Map;

public enum JPaperType
{
	PaperType_NONE(0),
	Floors_45x59(1),
	MultiSheet_20x20(2),
	MultiSheet_40x40(3),
	MultiSheet_20x40(4),
	MultiSheet_20x60(5),
	MultiSheet_40x60(6),
	MultiSheet_40x20(7),
	MultiSheet_60x20(8),
	MultiSheet_60x40(9);
	
    public final int value;
    
    private static final Map<Integer, JPaperType> intToTypeMap = new HashMap<>();
    
    static {
        for (JPaperType type : JPaperType.values()) {
            intToTypeMap.put(type.value, type);
        }
    }

    JPaperType(int value) {
        this.value = value;
    }
    
	public static JPaperType fromInt(int i) {
        // A null lookup means no constant has this code; 42, for example, returns PaperType_NONE.
        JPaperType type = intToTypeMap.get(Integer.valueOf(i));
        if (type == null) 
        	type = JPaperType.PaperType_NONE;
        return type;
    }
}
