/*
 * Serializable description of a dashboard layout: a name and a root area. Each area can hold a
 * widget (a factory name and a configuration string) and two child areas, plus an orientation and
 * a split location, so the areas form a tree. All three classes are plain holders with getters and
 * setters. Nothing checks that a LEAF area has a widget or a BRANCH area has children, so the code
 * that builds the tree and the code that reads it must agree on this. Since the nested classes are
 * Serializable as well, serializing the outer object carries the whole tree.
 */
package com.evleren.panel.lib.core.model;

import java.io.Serializable;

/**
 * Dashboard configuration.
 * 
 */
public class DashboardConfiguration implements Serializable
{
    private static final long serialVersionUID = -3878593337333876201L;
    private String name;
    /**
     * Top of the area tree; null until setRoot is called, and toString then prints "root=null".
     */
    private DashboardAreaConfiguration root;

    /**
     * Dashboard area configuration.
     * 
     */
    public static class DashboardAreaConfiguration implements Serializable
    {
        /** Area type. */
        public enum Type
        {
            /** Leaf. */
            LEAF,
        
            /** Branch. */
            BRANCH
        }
        
        /** Component orientation. */
        public enum Orientation
        {
            /** Vertical orientation. */
            VERTICAL,
        
            /** Horizontal orientation. */
            HORIZONTAL
        }
        
        /**
         * The nested class has its own version id, separate from the outer class's.
         */
        private static final long serialVersionUID = 7783762641795678554L;
        /**
         * Null until set; the constants are LEAF and BRANCH.
         */
        private Type type;
        private Orientation orientation;
        /**
         * The widget and child fields are independent; setting one does not clear the others.
         */
        private DashboardWidgetConfiguration widget;
        private DashboardAreaConfiguration firstArea;
        private DashboardAreaConfiguration secondArea;
        /**
         * Plain float with no range check; it defaults to 0.0f.
         */
        private float splitLocation;
        
        /** @return {@link #type} */
        public Type getType()
        {
            return type;
        }


        /** @param type {@link #type} */
        public void setType(Type type)
        {
            this.type = type;
        }

        
        /** @return {@link #orientation} */
        public Orientation getOrientation()
        {
            return orientation;
        }


        /** @param orientation {@link #orientation} */
        public void setOrientation(Orientation orientation)
        {
            this.orientation = orientation;
        }


        /** @return {@link #widget} */
        public DashboardWidgetConfiguration getWidget()
        {
            return widget;
        }

    
        /** @param widget {@link #widget} */
        public void setWidget(DashboardWidgetConfiguration widget)
        {
            this.widget = widget;
        }

    
        /** @return {@link #firstArea} */
        public DashboardAreaConfiguration getFirstArea()
        {
            return firstArea;
        }

    
        /** @param firstArea {@link #firstArea} */
        public void setFirstArea(DashboardAreaConfiguration firstArea)
        {
            this.firstArea = firstArea;
        }


        /** @return {@link #secondArea} */
        public DashboardAreaConfiguration getSecondArea()
        {
            return secondArea;
        }

    
        /** @param secondArea {@link #secondArea} */
        public void setSecondArea(DashboardAreaConfiguration secondArea)
        {
            this.secondArea = secondArea;
        }

    
        /** @return {@link #splitLocation} */
        public float getSplitLocation()
        {
            return splitLocation;
        }
    
    
        /** @param splitLocation {@link #splitLocation} */
        public void setSplitLocation(float splitLocation)
        {
            this.splitLocation = splitLocation;
        }


        @Override
        public String toString()
        {
            // The concatenation calls toString on firstArea and secondArea, so printing one area
            // walks its whole subtree. The widget prints through Object.toString, since
            // DashboardWidgetConfiguration does not override it.
            return "DashboardAreaConfiguration [type=" + type + ", orientation=" + orientation + ", widget=" + widget + ", firstArea=" + firstArea +
                ", secondArea=" + secondArea + ", splitLocation=" + splitLocation + "]";
        }
    }
    
    /** @return {@link #name} */
    public String getName()
    {
        return name;
    }

    /** @param name {@link #name} */
    public void setName(String name)
    {
        this.name = name;
    }

    /** @return {@link #root} */
    public DashboardAreaConfiguration getRoot()
    {
        return root;
    }

    /** @param root {@link #root} */
    public void setRoot(DashboardAreaConfiguration  root)
    {
        this.root = root;
    }
    
    @Override
    public String toString()
    {
        // Calls the root area's toString, so the whole tree is rendered.
        return "DashboardConfiguration [name=" + name + ", root=" + root + "]";
    }

    /**
     * Dashboard widget configuration.
     * 
     */
    public static class DashboardWidgetConfiguration implements Serializable
    {
        private static final long serialVersionUID = -5426969217052728499L;
        /**
         * Stored exactly as given; this class does not interpret either string.
         */
        private String factoryName;
        private String configuration;

        /**
         * Leaves both fields null; the setters fill them in.
         */
        public DashboardWidgetConfiguration()
        {
            super();
        }
        
        /**
         * Has the same effect as calling both setters, without any events, since this class has
         * none.
         */
        public DashboardWidgetConfiguration(String factoryName, String configuration)
        {
            super();
            this.factoryName = factoryName;
            this.configuration = configuration;
        }

        /** @return {@link #factoryName} */
        public String getFactoryName()
        {
            return factoryName;
        }
        
        /** @param factoryName {@link #factoryName} */
        public void setFactoryName(String factoryName)
        {
            this.factoryName = factoryName;
        }
        
        /** @return {@link #configuration} */
        public String getConfiguration()
        {
            return configuration;
        }
        
        /** @param configuration {@link #configuration} */
        public void setConfiguration(String configuration)
        {
            this.configuration = configuration;
        }
    }
}
