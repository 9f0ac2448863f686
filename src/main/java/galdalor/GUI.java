/*
 * Builds a Swing toolbox window with three areas: mutually exclusive tool buttons, sliders that
 * read and write simulation settings held by GaldaLor, Sea and Ship, and a row of ship buttons
 * built from ShipBuffer.getShips(). The public button groups expose the chosen tool and ship
 * through their action commands. RenderGhost is meant to be called once per frame: while no ship
 * is current and Spawn is selected, it loads the chosen ship file only when the selection changes
 * and draws it as a ghost.
 */
package galdalor;

import java.awt.Label;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GUI {
    /**
     * Not in the buttons group, so it toggles on its own, independent of whichever tool is
     * selected.
     */
    public final JToggleButton legacy = new JToggleButton("Legacy");
    public JFrame mainframe = new JFrame("Toolbox");
    public ButtonGroup buttons;
    public ButtonGroup ships;
    /**
     * Cached preview ship, rebuilt only when the selected ship button changes.
     */
    private Ship ghost = null;
    /**
     * The ButtonModel the cached ghost was built for; RenderGhost compares it by identity with the
     * current selection.
     */
    private Object curGhostObject = null;

    public GUI() {
        //main panel
        JPanel tools = new JPanel();
        buttons = new ButtonGroup();

        //add some buttons
        JToggleButton pierce = new JToggleButton("Pierce");
        // The action command is the string RenderGhost reads back from buttons.getSelection().
        pierce.setActionCommand("Pierce");
        JToggleButton move = new JToggleButton("Move");
        move.setActionCommand("Move");
        JToggleButton flood = new JToggleButton("Flood");
        flood.setActionCommand("Flood");
        JToggleButton drain = new JToggleButton("Drain");
        drain.setActionCommand("Drain");
        JToggleButton spawn = new JToggleButton("Spawn");
        spawn.setActionCommand("Spawn");
        JToggleButton delete = new JToggleButton("Delete");
        delete.setActionCommand("Delete");

        //and add them to a button group
        buttons.add(move);
        buttons.add(pierce);
        buttons.add(flood);
        buttons.add(drain);
        buttons.add(spawn);
        buttons.add(delete);

        // Preselecting guarantees buttons.getSelection() is non-null, which RenderGhost relies on
        // when it calls getActionCommand.
        move.setSelected(true);
        //create layout of buttons
        Box box = Box.createVerticalBox();
        box.add(move);
        box.add(Box.createVerticalStrut(10));
        box.add(pierce);
        box.add(Box.createVerticalStrut(10));
        box.add(flood);
        box.add(Box.createVerticalStrut(10));
        box.add(drain);
        box.add(Box.createVerticalStrut(10));
        box.add(spawn);
        box.add(Box.createVerticalStrut(10));
        box.add(delete);
        box.add(Box.createVerticalStrut(10));
        box.add(legacy);
        tools.add(box);


        //main options panel
        JPanel params = new JPanel();
        Box b = Box.createVerticalBox();

        // Each slider gets a Value adapter: getValue sets the initial knob position and setValue
        // runs on every change. This getter truncates to int, so a tool size of 2.7 starts the
        // knob at 2.
        b.add(makeSlider(0, 10, 0.1, "Tool Size", new Value() {
            @Override
            public double getValue() {
                return (int) GaldaLor.getInstance().getToolsize();
            }

            @Override
            public void setValue(double value) {
                GaldaLor.getInstance().setToolsize((float) value);
            }
        }));
        b.add(makeSlider(1, 10, 0.1, "Wave Width", new Value() {
            @Override
            public double getValue() {
                return (int) GaldaLor.getInstance().getSea().getWw();
            }

            @Override
            public void setValue(double value) {
                GaldaLor.getInstance().getSea().setWw((float) value);
            }
        }));
        b.add(makeSlider(0, 10, 0.1, "Wave Height", new Value() {
            @Override
            public double getValue() {
                return (int) GaldaLor.getInstance().getSea().getWh();
            }

            @Override
            public void setValue(double value) {
                GaldaLor.getInstance().getSea().setWh((float) value);
            }
        }));
        // Step 1 maps slider positions one to one onto heights from -1000 to 0.
        b.add(makeSlider(-1000, 0, 1, "Sea Floor Height", new Value() {
            @Override
            public double getValue() {
                return GaldaLor.getInstance().getSeafloor().getSeafloor();
            }

            @Override
            public void setValue(double value) {
                GaldaLor.getInstance().getSeafloor().setSeafloor((float) value);
            }
        }));
        b.add(makeSlider(0, 10, 0.1, "Water weight", new Value() {
            @Override
            public double getValue() {
                return Ship.getWaterweight();
            }

            @Override
            public void setValue(double value) {
                Ship.setWaterweight((float) value);
            }
        }));

        b.add(makeSlider(1, 10, 0.1, "Buoyancy", new Value() {
            @Override
            public double getValue() {
                return Ship.getBuoyancy();
            }

            @Override
            public void setValue(double value) {
                Ship.setBuoyancy((float) value);
            }
        }));
        b.add(makeSlider(0, 10, 0.1, "Flood Speed", new Value() {
            @Override
            public double getValue() {
                return Ship.getFloodspeed();
            }

            @Override
            public void setValue(double value) {
                Ship.setFloodspeed((float) value);
            }
        }));

        // With step 500 the slider runs over positions 2 to 40, and position 10 writes a strength
        // of 5000.
        b.add(makeSlider(1000, 20000, 500, "Strength", new Value() {
            @Override
            public double getValue() {
                return Ship.getStrength();
            }

            @Override
            public void setValue(double value) {
                Ship.setStrength((float) value);
            }
        }));
        // Step 1000 gives slider positions 10 to 500.
        b.add(makeSlider(10000, 500000, 1000, "Rigidity", new Value() {
            @Override
            public double getValue() {
                return Ship.getK();
            }

            @Override
            public void setValue(double value) {
                Ship.setK((float) value);
            }
        }));


        // The drag multiplier is shown scaled by 1000, so the range 1 to 10 covers multipliers
        // 0.001 to 0.01; a displayed 5.0 is written as 0.005.
        b.add(makeSlider(1, 10, 0.1, "Drag", new Value() {
            @Override
            public double getValue() {
                return Ship.getDragmul() * 1000;
            }

            @Override
            public void setValue(double value) {
                Ship.setDragmul((float) value / 1000);
            }
        }));
        params.add(b);

        //ship selection
        JPanel shippane = new JPanel();
        ships = new ButtonGroup();

        // Each button is labelled with the last path segment, while its action command keeps the
        // full path that RenderGhost opens as a file.
        List<String> avaliableShips = ShipBuffer.getShips();
        for (String name : avaliableShips) {
            // The separator is normalised to "/" first, because split takes a regex and a lone
            // backslash would not be a valid pattern; "ships\boat.png" becomes "boat.png".
            String[] parts = name.replace(File.separator,"/").split("/");
            JToggleButton button = new JToggleButton(parts[parts.length - 1]);
            button.setActionCommand(name);
            shippane.add(button);

            ships.add(button);
        }


        // Preselecting the first ship keeps ships.getSelection() non-null for RenderGhost whenever
        // at least one ship exists.
        if(shippane.getComponentCount()>0)
            ((JToggleButton)shippane.getComponent(0)).setSelected(true);

        //main frame
        mainframe.setContentPane(new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT
                , tools,
                new JScrollPane(params)), shippane
        ));
        // Closing the toolbox window does nothing, so the controls cannot be dismissed.
        mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainframe.pack();
        mainframe.setVisible(true);
        // Called after pack, so this fixed size replaces the packed size.
        mainframe.setSize(450, 900);
        mainframe.setAlwaysOnTop(true);

        // getParent is non-null here only because the content pane was set above; the ship pane
        // takes the split pane's preferred size.
        shippane.setPreferredSize(shippane.getParent().getPreferredSize());
    }


    public interface Value {
        double getValue();

        void setValue(double i);
    }

    /**
     * JSlider holds only ints, so min, max and the start value are divided by step and positions
     * are multiplied back. For Strength, 1000..20000 with step 500 becomes 2..40, and position 10
     * calls setValue(5000).
     */
    public Box makeSlider(int min, int max, double step, String Name, Value val) {
        Box box = Box.createHorizontalBox();
        box.add(new Label(Name));
        JSlider slider = new JSlider((int) (min / step), (int) (max / step), (int) (val.getValue() / step));
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                JSlider source = (JSlider) changeEvent.getSource();
                // Fires on every change, including each intermediate position while the knob is
                // dragged.
                val.setValue(source.getValue() * step);
            }
        });

        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        box.add(slider);
        return box;
    }

    /**
     * Draws a preview of the selected ship at the cursor, only while no ship is current and the
     * Spawn tool is chosen.
     */
    public void RenderGhost(){
        if(ShipBuffer.getCurship() == null && buttons.getSelection().getActionCommand() == "Spawn") {
            // The identity check avoids re-reading the ship file every frame.
            if(ships.getSelection() != curGhostObject){
                try {
                    // The ship is built at the origin because renderGhost places it at the cursor
                    // itself. If loading throws, the trace is printed, the previous ghost stays,
                    // and the load is not retried until the selection changes.
                    ghost = Ship.makeShip(new File(ships.getSelection().getActionCommand()), 0, 0,  GaldaLor.getInstance().getWorld());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                curGhostObject = ships.getSelection();
            }
            if(ghost != null)
                ghost.renderGhost();
        }
    }

}
