/*
 * Applies a value picked from an option menu. Each constant's apply receives the chosen index and
 * the parent widget. The two attack-priority handlers store the value, refresh the attack-options
 * panel and save the settings. The bank handler rebuilds the withdraw and store action lists, and
 * the other two write into the key bindings or into a widget parameter.
 */
package app.render;

import app.Client;
import app.Config;
import app.hotkeys.KeyBindings;
import app.hd.ui.AttackOptionsPanel;
import settings.SettingsIO;

public enum MenuOptionAction
{
	KEYBIND_SELECTION
	{
        @Override
        public final void apply(int value, Widget parent)
        {
            // The binding slot comes from the parent widget id, three ids per slot counted from
            // 53009; for example, 53015 gives slot 2.
            KeyBindings.bindKey((parent.id - 53009) / 3, value);
        }
    },
    TELEPORT_SELECTION
	{
        @Override
        public final void apply(int value, Widget parent)
        {
            // value indexes this seven-entry table, so only 0 to 6 are valid and any other value
            // throws ArrayIndexOutOfBoundsException.
            int spell[] =
                {
                    28103, 28200, 28250, 28400, 28150, 28300, 28350
                };
            Widget.widgets[28100].params[2] = spell[value];
        }
    },
    PLAYER_ATTACK_OPTION_PRIORITY
    {
        @Override
        public final void apply(int value, Widget parent)
        {
            // The value is stored before the panel refresh so the refresh sees it, and the
            // settings are saved afterwards.
            Config.playerAttackOption = value;
            AttackOptionsPanel.updatePlayersIndex();
            SettingsIO.saveSettings();
        }
    },
    NPC_ATTACK_OPTION_PRIORITY
    {
        @Override
        public final void apply(int value, Widget parent)
        {
            Config.npcAttackOption = value;
            AttackOptionsPanel.updateMonstersIndex();
            SettingsIO.saveSettings();
        }
    },
    BANK_OPTION_MENU
	{
        @Override
        public final void apply(int value, Widget parent)
        {
            Config.bankOptionOrder = value;
            // x labels the custom withdraw amount and is null when none is set; in that case a
            // null entry sits in the option arrays.
            String x = Client.withdrawXAmount <= 0 ? null : (new StringBuilder("Withdraw-")).append(Client.withdrawXAmount).toString();
            String withopts[] = null;
            String storeopts[] = null;

            // The chosen amount is moved to the front of the withdraw and store menus.
            switch (value)
            {
                // Covers 0 and any value without its own case, keeping the plain order.
                default:
                    withopts = (new String[]
                        {
                            "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X", x, "Withdraw-All but one"
                        });
                    storeopts = (new String[]
                        {
                            "Store-1", "Store-5", "Store-10", "Store-All", "Store-X", x
                        });
                    break;

                case 1:
                    withopts = (new String[]
                        {
                            "Withdraw-5", "Withdraw-1", "Withdraw-10", "Withdraw-All", "Withdraw-X", x, "Withdraw-All but one"
                        });
                    storeopts = (new String[]
                        {
                            "Store-5", "Store-1", "Store-10", "Store-All", "Store-X", x
                        });
                    break;

                case 2:
                    withopts = (new String[]
                        {
                            "Withdraw-10", "Withdraw-1", "Withdraw-5", "Withdraw-All", "Withdraw-X", x, "Withdraw-All but one"
                        });
                    storeopts = (new String[]
                        {
                            "Store-10", "Store-1", "Store-5", "Store-All", "Store-X", x
                        });
                    break;

                case 3:
                    // Choice 3 puts the custom-amount label first when one exists, and the
                    // Withdraw-X prompt first otherwise.
                    if(x != null)
                    {
                        withopts = (new String[]
                            {
                                x, "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X", "Withdraw-All but one"
                            });
                        storeopts = (new String[]
                            {
                                x, "Store-1", "Store-5", "Store-10", "Store-All", "Store-X"
                            });
                    } else
                    {
                        withopts = (new String[]
                            {
                                "Withdraw-X", "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", x, "Withdraw-All but one"
                            });
                        storeopts = (new String[]
                            {
                                "Store-X", "Store-1", "Store-5", "Store-10", "Store-All", x
                            });
                    }
                    break;

                case 4:
                    withopts = (new String[]
                        {
                            "Withdraw-All", "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-X", x, "Withdraw-All but one"
                        });
                    storeopts = (new String[]
                        {
                            "Store-All", "Store-1", "Store-5", "Store-10", "Store-X", x
                        });
                    break;

                // The store menu has no all-but-one entry, so choice 5 puts Store-All first there.
                case 5:
                    withopts = (new String[]
                        {
                            "Withdraw-All but one", "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X", x
                        });
                    storeopts = (new String[]
                        {
                            "Store-All", "Store-1", "Store-5", "Store-10", "Store-X", x
                        });
                    break;
            }

            // The store options are kept in Config, while the withdraw list is written straight
            // onto the eleven widgets 50300 to 50310, which all share one array.
            Config.bankStoreOptions = storeopts;

            for(int i = 0; i < 11; i++)
            {
                Widget.widgets[50300 + i].actions = withopts;
            }

        }
    };

    private MenuOptionAction()
    {
    }

    /**
     * Each constant supplies its own action; only KEYBIND_SELECTION reads parent.
     */
    public abstract void apply(int value, Widget parent);

}
