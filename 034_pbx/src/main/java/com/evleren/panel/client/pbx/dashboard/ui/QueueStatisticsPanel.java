/*
 * Shows a queue's statistics as a two-column grid, with one name label and one value label per
 * statistic descriptor from the PBX model. While attached, the panel listens for "value" changes
 * on every statistic of the queue, and also on the denominator of percentage statistics. Any such
 * change rewrites all value labels. Value labels are created once in the constructor and stored by
 * property id. refreshStatistics uses that id to find both the label and the queue statistic whose
 * "name" matches.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.PropertyDescriptor;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueueStatisticsPanel extends GridLayout
        implements PropertyChangeListener
{
    private Queue queue;

    /**
     * Filled only in the constructor, keyed by descriptor property id. refreshStatistics only
     * reads from it.
     */
    private Map<String,Label> statisticLabels;

    private ClientRootUI rootUI;

    private static final long serialVersionUID = 1L;

    public QueueStatisticsPanel(
        ClientRootUI rootUI,
        Queue queue)
    {
        this.queue = queue;
        this.rootUI = rootUI;
        this.statisticLabels = new BPConcurrentHashMap<String,Label>();

        // With two columns, each pair of addComponent calls fills one row: name on the left, value
        // on the right. Column 1 takes all the extra width.
        setColumns(2);
        setMargin(false);
        setSpacing(true);
        setColumnExpandRatio(1, 1);

        List<PropertyDescriptor> sortedDescriptors =
            new ArrayList<PropertyDescriptor>(rootUI.getModule(
                PbxModelClientModule.class).getPbxModel().
                    getQueueStatisticDescriptors().values());

        // Row order follows PropertyDescriptor's natural ordering. Refresh walks the unsorted
        // values, but that is harmless because it only looks labels up by key.
        Collections.sort(sortedDescriptors);

        for (PropertyDescriptor statisticDescriptor : sortedDescriptors)
        {
            Label nameLabel = new Label(getPropertyDescriptorDisplayName(statisticDescriptor) + ":");
            nameLabel.addStyleName("queue-statistic-name-label");
            addComponent(nameLabel);
            setComponentAlignment(nameLabel, Alignment.MIDDLE_RIGHT);

            Label label = new Label();
            statisticLabels.put(statisticDescriptor.getPropertyId(), label);
            addComponent(label);
        }
    }

    private String getPropertyDescriptorDisplayName(
            PropertyDescriptor desc)
    {
        // A translated i18n key wins; the plain display name is used only when no key is set.
        return desc.getI18nKey() != null ?
            rootUI.__(desc.getI18nKey()) : desc.getDisplayName();
    }

    @Override
    public void attach()
    {
        super.attach();

        for (Statistic<?> statistic : queue.getStatistics())
        {
            // For percentage statistics, the denominator is also observed, so a change to the
            // denominator alone still triggers a refresh.
            if (statistic instanceof PercentageStatistic)
            {
                PercentageStatistic pStatistic = (PercentageStatistic)statistic;
                pStatistic.addPropertyChangeListener("value", this);
                pStatistic.getDenominator().addPropertyChangeListener("value", this);
            }
            else
            {
                statistic.addPropertyChangeListener("value", this);
            }

        }

        // The constructor leaves value labels empty, so this first refresh fills them once
        // listeners are in place.
        refreshStatistics();
    }

    @Override
    public void detach()
    {
        super.detach();

        // Mirrors attach exactly. Without it, the statistics would keep calling propertyChange on
        // a detached panel.
        for (Statistic<?> statistic : queue.getStatistics())
        {
            if (statistic instanceof PercentageStatistic)
            {
                PercentageStatistic pStatistic = (PercentageStatistic)statistic;
                pStatistic.removePropertyChangeListener("value", this);
                pStatistic.getDenominator().removePropertyChangeListener("value", this);
            }
            else
            {
                statistic.removePropertyChangeListener("value", this);
            }
        }

    }

    private void refreshStatistics()
    {
        for (PropertyDescriptor statisticDescriptor : rootUI.getModule(
            PbxModelClientModule.class).getPbxModel().getQueueStatisticDescriptors().values())
        {
            // Declared final so the anonymous Runnable below can capture them.
            final Label label =  statisticLabels.get(statisticDescriptor.getPropertyId());
            final Statistic<?> statistic = (Statistic<?>)queue.getStatistics().
                get("name", statisticDescriptor.getPropertyId());

            // Each label write is handed to rootUI.access rather than done directly here.
            rootUI.access(new Runnable(){
                public void run()
                {
                    label.setValue(ClientPbxUtilities.getStatisticString(rootUI, statistic));
                }}
            );
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The event's contents are ignored. Any single change rewrites every label.
        refreshStatistics();
    }

}
