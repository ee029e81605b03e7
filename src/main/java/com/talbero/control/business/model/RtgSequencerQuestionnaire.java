/*
 * Builds a fixed, in-memory questionnaire of 21 RtgSequencerQuestion objects about how an RTG in a
 * container yard should order its moves, and hands the resulting list to callers. The no-argument
 * constructor creates all of the data: it appends each question, in a set order, to one ArrayList
 * field. A private varargs helper turns the answer texts and item labels into lists. Nineteen
 * questions compare two named criteria on a five-step answer scale, and two ask for a six-level
 * rating of several items at once. Category and criterion strings repeat across questions, so
 * entries relate to one another only through identical text. The getter returns that same list, so
 * all readers of one instance share it.
 */
package com.talbero.control.business.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the question set as ordered data; outside the constructor, nothing in the class reads or
 * changes the list. Every instance rebuilds all 21 questions, so two instances hold the same
 * content in separate lists. Position follows construction order: index 0 is rtg001 with code
 * Q2-1, index 12 is rtg013 with code Q3-1, and index 20 is rtg021 with code Q4-1. Inserting an
 * entry shifts every later index by one. Question and detail texts embed HTML line-break and bold
 * tags, so they are markup rather than plain text.
 */
public class RtgSequencerQuestionnaire {

    /**
     * Stores a list of RtgSequencerQuestion.
     */
    private List<RtgSequencerQuestion> _rtgSequencerQuestions = new ArrayList<>();

    /**
     * Fills the field through 21 add calls; the field initializer has already created the empty
     * ArrayList before this body runs. The 19 pairwise entries take, in order: identifier, type,
     * question text, details, a boolean, five answers, two empty lists from Collections.emptyList
     * (which cannot be added to), a category, a code and two criterion names. In every one of
     * them, answers a and b lean to the first criterion, c is neutral, and d and e lean to the
     * second. For example, rtg009 pairs spreader change with first move ready, and its answer a
     * favours C2 to avoid a spreader change.
     */
    public RtgSequencerQuestionnaire() {
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q2-1 TO Q2-3 : TERMINAL OPERATIONS
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg001", "PairwiseComparison",
                "Two moves C1 and C2 are ready to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "1) C1 is planned to be handled before C2 (e.g., load moves with EMT of C1 indicates that it must be handled before C2)" +
                "<br>2) C2 is considered as 'urgent' by your terminal (e.g., marked for priority fetch)",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize C1 to maintain the existing WQ",
                        "b) I prefer to prioritize C1 to maintain the existing WQ",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize C2 to prioritize the urgent move",
                        "e) I strongly prefer to prioritize C2 to prioritize the urgent move"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "terminal operations",
                "Q2-1",
                "follow preferred sequences",
                "urgent moves"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg002", "PairwiseComparison",
                "Two moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "Suppose that your terminal prefers to prioritize move kind A (e.g. load move) over move kind B (e.g. yard move)." +
                "<br>1) C1 is a container of move kind A (the preferred move kind)" +
                "<br>2) C2 is a container of move kind B but it is considered as 'urgent' by your terminal (e.g., marked for priority fetch)",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to handle C1 first based on the move kind ; the urgent container is not as important.",
                        "b) I prefer to handle C1 first based on the move kind ; prioritizing the urgent move should only happen for a few specific move kinds.",
                        "c) It is hard to say. It really depends on the move kinds of the containers.",
                        "d) I prefer to handle C2 first because it is urgent ; the move kind is not as important.",
                        "e) I strongly prefer to handle C2 first because it is urgent; the move kind is not as important."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "terminal operations",
                "Q2-2",
                "prioritize by move kind",
                "urgent moves"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg003", "PairwiseComparison",
                "Two moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "Suppose that your terminal prefers to prioritize move kind A (e.g. load move) over move kind B (e.g. yard move)." +
                "<br>- C1 is a container of move kind A." +
                "<br>- C2 is a container of move kind B and is planned to be handled before C1 (i.e. EMT2 < EMT1).",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to consider the move kind preference (C1) first, no matter what the next move is in the current preferred sequence.",
                        "b) Usually, the move kind preference should be taken into account first (C1). Handling the next move in the current preferred sequence first should only happen for a few specific move kinds.",
                        "c) It is hard to say. It really depends on the move kinds of the containers.",
                        "d) Usually, the next move in the current preferred sequence (C2) should be handled first. The opposite would only happen for a few specific move kinds.",
                        "e) I strongly prefer to handle the next move in the current preferred sequence (C2) first, no matter what is the move kind of the containers."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "terminal operations",
                "Q2-3",
                "prioritize by move kind",
                "follow preferred sequences"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q2-4 TO Q2-6 : EVEN WORK DISTRIBUTION
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg004", "PairwiseComparison",
                "One container C1 is ready to be handled by an RTG in the yard block. Two RTGs are operating close by: " +
                "RTG1 is idle or about to be idle (and far away from the container) whereas RTG2 is busy (but closer to the container)." +
                " Which RTG should handle the container? ",
                "1) For RTG1, this move will imply the RTG to perform a long unladen drive. " +
                "<br>2) For RTG2, the move will be handled after it is done with its current jobs.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to pick the idle crane (RTG1) to ensure an even work distribution between the cranes and avoid unproductive CHEs",
                        "b) I prefer to pick the idle crane (RTG1) to ensure an even work distribution between the cranes and avoid unproductive CHEs",
                        "c) It is hard to say. It really depends on how busy the close crane is.",
                        "d) I prefer to chose the closer crane (RTG2) to avoid inefficient crane movement (from RTG1)",
                        "e) I strongly prefer to chose the closer crane (RTG2)  to avoid inefficient crane movement (from RTG1)"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-4",
                "even work distribution",
                "efficient crane movement"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg005", "PairwiseComparison",
                "Two RTGs are idle and are about to handle their next series of jobs. " +
                "RTG2 will handle C4, C5 and C6 whereas RTG1 will handle C1 and C2. " +
                "Which RTG should handle C3?",
                "1)  Moves C1, C2, C3, C4, C5 and C6 are ready to be executed." +
                "<br>2) C3 is not ready to be executed yet but should be shortly (e.g., the truck is on the way but not yet arrived)",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize the moves that are ready. This means that RTG1 should only handle two moves (C1 and C2) whereas RTG2 should handle four moves (C3, C4, C5, C6).",
                        "b) I prefer to prioritize the moves that are ready. This means that  RTG1 should only handle two moves (C1 and C2) whereas RTG2 should handle four moves (C3, C4, C5, C6).",
                        "c) I do not have a preference between RTG1 and RTG2.",
                        "d) I prefer to prioritize an even work distribution between the cranes. This means that the cranes should handle 3 moves each: " +
                        "RTG1 will first handle C3 and then go grab C1 and C2. RTG2 will handle C4, C5 and C6.",
                        "e) I strongly prefer to prioritize an even work distribution between the cranes. This means that the cranes should handle 3 moves each: " +
                        "RTG1 will first handle C3 and then go grab C1 and C2. RTG2 will handle C4, C5 and C6."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-5",
                "first move ready",
                "even work distribution"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg006", "PairwiseComparison",
                "One 20' container C1 is ready to be handled by an RTG in the yard block. " +
                "Two RTGs are operating close by: RTG1 is idle or about to be idle (and has a 40' spreader) " +
                "whereas RTG2 is busier (but has a 20' spreader). " +
                "Which RTG should handle the container? ",
                "1) For RTG1, this move can be handled right away but will require a spreader change." +
                "<br>2) For RTG2, the move will be handled after it is done with its current jobs. ",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to pick the idle crane (RTG1) to ensure an even work distribution between the cranes.",
                        "b) I prefer to pick the idle crane (RTG1) to ensure an even work distribution between the cranes",
                        "c) It is hard to say. It really depends on how busy the close both cranes are from C1.",
                        "d) I prefer to avoid a spreader change. Therefore, RTG2 should be chosen even if it means that the container will not be handle right away.",
                        "e) I strongly prefer to avoid a spreader change. Therefore, RTG2 should be chosen even if it means that the container will not be handle right away."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-6",
                "even work distribution",
                "spreader change"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q2-7 AND Q2-8: EFFICIENT CRANE MOVEMENT
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg007", "PairwiseComparison",
                "Two moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "1) C1 is an outbound move, not ready to be executed yet (e.g., the truck is on its way) so the crane might end up waiting until it can complete the move." +
                "<br>2) C2 is a rehandle move, located far away form the RTG and is ready to be executed. Therefore, the crane will not wait before completing the move but will need to do more unladen gantry.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to pick the move (C1) that is closer to the crane, even if the crane might end up waiting.",
                        "b) I prefer to pick the move (C1) that is closer to the crane, even if the crane might end up waiting.",
                        "c) I have no preference between C1 and C2.",
                        "d) I prefer to complete the move that is ready to be handled first (C2) to prevent the crane to be idle.",
                        "e) I strongly prefer to complete the move that is ready to be handled first (C2) to prevent the crane to be idle."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-7",
                "efficient crane movement",
                "first move ready"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg008", "PairwiseComparison",
                "One 20' container C1 is ready to be handled by an RTG in the yard block. Two RTGs are operating close by and are idle or about to be idle: " +
                "RTG1 is far away from the container (but has a 20' spreader) " +
                "whereas RTG2 is closer to the container (and has a 40' spreader). Which RTG should handle the container?",
                "1) For RTG1, this move will imply the RTG to have a long unladen drive." +
                "<br>2) For RTG2, the container is right next tot the RTG but a spreader change is needed.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to pick the crane closer to the container (RTG2) to minimize unladen gantry.",
                        "b) I prefer to pick the crane closer to the container (RTG2) to minimize unladen gantry.",
                        "c) I have no preference between RTG1 and RTG2.",
                        "d) I prefer to avoid a spreader change. Therefore, RTG1 should pick C1.",
                        "e) I strongly prefer to avoid a spreader change. Therefore, RTG1 should always pick C1."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-8",
                "efficient crane movement",
                "spreader change"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q2-9: SPREADER CHANGE
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg009", "PairwiseComparison",
                "Two containers C1 and C2 need to be handled by the RTG in the yard block. The RTG is unladen and has a 20' spreader at the moment. Which container should it handle first?",
                "1) C1 is a 40' container and is ready to be handled. Therefore, handling C1 would require a spreader change." +
                "<br>2)C2 is a 20' container but is not ready to be handled yet (e.g., the truck is on its way but not yet arrived). " +
                "Therefore, although C2 can be handled without any spreader change, the RTG would need to wait before it can execute the job.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize C2 to avoid wasting time in the spreader change process.",
                        "b) I prefer to prioritize C2 to avoid wasting time in the spreader change process.",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize C1 to prevent the RTG from wasting time on C2 that is not ready to execute.",
                        "e) I strongly prefer to prioritize C1 to prevent the RTG from wasting time on C2 that is not ready to execute."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "yard crane efficiency",
                "Q2-9",
                "spreader change",
                "first move ready"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q2-10 TO Q2-12: HORIZONTAL TRANSPORT EFFICIENCY
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg010", "PairwiseComparison",
                "Six containers (internal moves) needs to be handled by the RTG. UTR1, UTR2 and UTR3 have all been dispatched (i.e. accepted the jobs) and are on their way to pick up C1, C2 and C3. " +
                "UTR4 has been dispatched (i.e. accepted the job) and has been waiting at the TP for 10 minutes to receive C4. " +
                "C5 and C6 do not have any trucks dispatched for them yet. " +
                "Which side of the block should the RTG handle first? The right-hand side (C1/C2/C3) or the left-hand side (C4/C5/C6)?",
                ". <b>If the RTG goes to the left,</b> it will handle C4 and maybe C5/C6 if trucks are dispatched during this time." +
                " The terminal trucks will be served on a First Come - First Served basis but if no internal trucks for C5 and C6 are dispatched, then the RTG will have to come back later to handle them after handling C1/C2/C3. " +
                "<br>. <b>If the RTG goes to the right,</b> it will handle C1/C2/C3, causing UTR4 to wait even longer at the TP. " +
                "The trucks will not be served in order of their arrival time.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer that the RTG goes to the left-hand side first (C4 and maybe C5/C6) to service internal moves in a First-Come-First Served basis.",
                        "b) I prefer that the RTG goes to the left-hand side first (C4 and maybe C5/C6) to service internal moves in a First-Come-First Served basis.",
                        "c) I do not have any preference between either sides.",
                        "d) I prefer that the RTG goes to the right-hand side first (C1/C2/C3) to prioritize moves with dispatched trucks.",
                        "e) I strongly prefer that the RTG goes to the right-hand side first (C1/C2/C3) to prioritize moves with dispatched trucks."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "horizontal transport efficiency",
                "Q2-10",
                "order internal moves by truck arrival",
                "service moves with a dispatched truck"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg011", "PairwiseComparison",
                "Two road moves (C1, C2) and two 'internal moves' (C3, C4)  must be handled by the RTG. Two road trucks T1 and T2 entered the yard to retrieve C1 and C2. " +
                "UTR3 was dispatched (i.e. accepted the job) to grab C3. No internal truck is currently dispatched for C4. " +
                "Which pair of containers should the RTG handle first? The pair on the left-hand side (C1 and C4) or the pair on the right-hand side (C2 and C3)?",
                "Gate moves (C1 and C2) <br>" +
                ". T1 and T2 are both on their way to the TP <br>" +
                ". T1 got in-gated before T2: <br>" +
                "    - T1 gate-in = 10 minutes ago <br>" +
                "    - T2 gate-in = 2 minutes ago <br>" +
                "Internal moves (C3 and C4) <br>" +
                ". UTR3 is dispatched (i.e. accepted the job) for C3 and is on its way to the TP <br>" +
                ". No internal truck is currently dispatched for C4",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer that the RTG goes to the right-hand side first (C2/C3) to service moves with dispatched trucks first.",
                        "b) I prefer that the RTG goes to the right-hand side first (C2/C3) to service moves with dispatched trucks first.",
                        "c) I do not have any preference between the left-hand side and the right-hand side.",
                        "d) I prefer that the RTG goes to the left-hand side first (C1/C4) to handle road moves (C1 then C2) in a First Come-First Served order.",
                        "e) I strongly prefer that the RTG goes to the left-hand side first (C1/C4) to handle road moves (C1 then C2) in a First Come-First Served order."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "horizontal transport efficiency",
                "Q2-11",
                "service moves with a dispatched truck",
                "order road moves by truck arrival"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg012", "PairwiseComparison",
                "Two external road trucks T1 and T2 are at the TP to receive containers C1 and C2. In addition, two internal trucks UTR3 and UTR4 are at the TP to receive containers C3 and C4. All four moves are ready to execute. " +
                "Which pair of moves should the RTG handle first? The pair on the right hand-side (C2,C3) or the pair on the left-hand side (C1, C4)?",
                "Gate moves (C1 and C2) <br>" +
                ". T1 got in-gated before T2: <br>" +
                "    - T1 gate-in = 10 minutes ago <br>" +
                "    - T2 gate-in = 2 minutes ago <br>" +
                "Internal moves (C3 and C4) <br>" +
                ". UTR3 got dispatched (i.e. accepted the job) before UTR4: <br>" +
                "    - UTR3 dispatch time = 10 minutes ago <br>" +
                "    - UTR4 dispatch time = 2 minutes ago",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer that the RTG goes to the left-hand side first (C1/C4) to respect a First Come First Served logic with road trucks gate-in.",
                        "b) I prefer that the RTG goes to the left-hand side first (C1/C4) to respect a First Come First Served logic with road trucks gate-in.",
                        "c) I do not have any preference between any of the moves",
                        "d)  I prefer that the RTG goes to the right-hand side first (C2/C3) to respect a First Come First Served logic with internal trucks dispatch time.",
                        "e) I strongly prefer that the RTG goes to the right-hand side first (C2/C3) to respect a First Come First Served logic with internal trucks dispatch time."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "horizontal transport efficiency",
                "Q2-12",
                "order road moves by truck arrival",
                "order internal moves by truck arrival"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q3-1 TO Q3-3: URGENT MOVES
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg013", "PairwiseComparison",
                "Two urgent moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "1) C1 is marked for priority fetch" +
                "<br>2) C2 is an inbound reefer move",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize the move marked for priority fetch (C1) because it is specifically important to my terminal",
                        "b) I prefer to prioritize the move marked for priority fetch (C1) because it is specifically important to my terminal",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize the refeer move (C2) to plug it in as soon as possible",
                        "e) I strongly prefer to prioritize the reefer move (C2) to plug it in as soon as possible"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "urgent moves",
                "Q3-1",
                "move marked for priority fetch",
                "inbound reefer moves"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg014", "PairwiseComparison",
                "Two urgent moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "1) C1 is marked for priority fetch" +
                "<br>2) C2 is an urgent road move",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize the move marked for priority fetch (C1) because it is specifically important to my terminal",
                        "b) I prefer to prioritize the move marked for priority fetch (C1) because it is specifically important to my terminal",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize the urgent road move (C2) to serve road trucks in a timely manner",
                        "e) I strongly prefer to prioritize the urgent road move (C2) to serve road trucks in a timely manner"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "urgent moves",
                "Q3-2",
                "move marked for priority fetch",
                "urgent road moves"));
        // ---------------------------------------------------------------
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg015", "PairwiseComparison",
                "Two urgent moves C1 and C2 need to be handled by the RTG in the yard block. Which container should the RTG move next?",
                "1) C1 is an inbound reefer move.<br>2) C2 is an urgent road move.",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize the inbound refeer move (C1) to to plug it in as soon as possible",
                        "b) I prefer to prioritize the inbound refeer move (C1) to plug it in as soon as possible",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize the urgent road move (C2) to serve road trucks in a timely manner",
                        "e) I strongly prefer to prioritize the urgent road move (C2) to serve road trucks in a timely manner"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "urgent moves",
                "Q3-3",
                "inbound reefer moves",
                "urgent road moves"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR CRITERIA Q3-4: ORDER LOADS BY EMT, ORDER DISCHARGES BY EMT
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg016", "PairwiseComparison",
                "The RTG is currently busy with fours jobs (C1, C2, C3, C4) near its current position. " +
                "The coming moves are L5, L6, D5, D6. No trucks are dispatched for them yet. " +
                "After the crane finishes its current jobs, where should it head to? To the left-hand side to handle L5 and D6 or to the right-hand side to handle L6 and D5?",
                ". RTG is busy with C1-C2-C3-C4 <br>" +
                ". The next moves are: <br>" +
                "    - L5, L6: 2 loads from the same work queue where L5 comes before L6 <br>" +
                "    - D5, D6: 2 discharge moves from the same work queue where D5 comes before D6 <br>" +
                ". <b>If the RTG goes to the left,</b> it will handle L5 and D6 first (and the load moves will be performed in work queue order). <br>" +
                ". <b>If the RTG goes to the right,</b> it will handle L6 and D5 first (and the discharge moves will be performed in work queue order).",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer that the RTG goes left first (L5/D6) to perform load moves in work queue order.",
                        "b) I prefer that the RTG goes left first (L5/D6) to handle load moves in work queue order.",
                        "c) I have no preference between going left or right.",
                        "d) I prefer that the RTG goes right first (L6/D5) to perform discharge moves in work queue order.",
                        "e) I strongly prefer that the RTG goes right first (L6/D5) to perform discharge moves in work queue order."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "follow preferred sequences",
                "Q3-4",
                "order vessel loads by emt",
                "order vessel discharges by emt"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR Q3-5: EXPRESSING PRIORITY FOR EACH MOVE KIND
        // ===============================================================
        List<String> moveKindCriteria = new ArrayList<>();
        // Nine move-kind names, in the same order as the nine display labels passed to rtg017
        // below, so entry i here matches label i there; index 0, vessel loads, pairs with Vessel
        // Load. Nothing but position ties the two lists together, so reordering or inserting on
        // one side only breaks the pairing.
        moveKindCriteria.add("vessel loads");
        // Index 1 pairs with the label Vessel Discharge at the same position in rtg017's item
        // list.
        moveKindCriteria.add("vessel discharges");
        // Indexes 2 and 3, gate deliveries and gate receivals, line up with Gate Delivery and Gate
        // Receival in rtg017's labels.
        moveKindCriteria.add("gate deliveries");
        moveKindCriteria.add("gate receivals");
        // The rail entries sit at indexes 4 and 5, matching Rail Load and Rail Discharge at the
        // same positions.
        moveKindCriteria.add("rail loads");
        moveKindCriteria.add("rail discharges");
        // The three yard-move kinds at indexes 6 to 8 differ only in their parenthesised
        // qualifier, which keeps the strings distinct from one another, just as labels 6 to 8 are.
        moveKindCriteria.add("yard moves (intrastack)");
        moveKindCriteria.add("yard moves (inbound)");
        // Last of the nine entries, so this list and the item labels both have size 9, which the
        // index pairing depends on.
        moveKindCriteria.add("yard moves (outbound)");
        // rtg017 has a different argument shape from the pairwise entries. Where they pass five
        // answers, it passes an empty list. Where they pass two empty lists, it passes the
        // six-level scale and then the nine item labels. Its last argument is the moveKindCriteria
        // list instead of two criterion names. Its details text is empty, and its boolean is false
        // where every other entry passes true. Its category, prioritize by move kind, is the same
        // string that rtg002 and rtg003 name as their first criterion.
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg017", "RelativeImportance",
                "You have 7 moves that need to be handled. Define a level of priority for each of them.", "",
                false, Collections.emptyList(),
                createSimpleChoicesList(
                        "Very High", "High", "Medium", "Low", "Very Low", "Not Important At All"
                ),
                createSimpleChoicesList(
                        "Vessel Load", "Vessel Discharge", "Gate Delivery", "Gate Receival", "Rail Load",
                        "Rail Discharge", "Yard Move (intrastack)", "Yard Move (inbound)", "Yard Move (outbound)"
                ),
                "prioritize by move kind",
                "Q3-5",
                moveKindCriteria));
        // ===============================================================
        // QUESTIONS FOR Q3-6: AVOID REPOSITIONING IDLE CRANES
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg018", "PairwiseComparison",
                "Two containers C1 and C2 are ready to be handled and are equally urgent. RTG1 is idle. Which container should RTG1 handle first? ",
                "1) RTG1 is idle." +
                "<br>2) RTG2 is idle, but cannot handle C2 because of height limitations." +
                "<br>3) RTG3 is busy at the moment but will be able to handle C2 eventually." +
                "<br>4) RTG4 is busy at the moment but will be able to handle C1 eventually." +
                "<br>. C1 is not in the same block as RTG1. " +
                "<br>. C2 is in the same block as RTG1 but the idle crane RTG2 stands in the way between him and RTG1. " +
                "<br>Therefore: " +
                "<br>. If RTG1 handles C1, this will require a block change. We will assume that RTG3 will handle C2 later. " +
                "<br>. If RTG1 handles C2, this will require RTG2 to reposition. We will assume that RTG4 will handle C1 later." +
                "",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize C1 to avoid wasting time in repositioning RTG2.",
                        "b) I prefer to prioritize C1 to avoid wasting time in repositioning RTG2.",
                        "c) I have no preference between C1 and C2.",
                        "d) I prefer to prioritize C2 to avoid the expensive and risky operation of changing block.",
                        "e) I strongly prefer to prioritize C2 to avoid the expensive and risky operation of changing block."
                ),
                Collections.emptyList(), Collections.emptyList(),
                "efficient crane movement",
                "Q3-6",
                "avoid repositioning idle cranes",
                "avoid changing blocks"));
        // ---------------------------------------------------------------
        // ===============================================================
        // QUESTIONS FOR Q3-7: REDUCE UNLADEN DRIVES WITHIN THE BLOCK
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg019", "PairwiseComparison",
                "A container C1 is ready to be handled. Two RTGs are available to fetch the container. Which RTG should handle the container?",
                "1) RTG1 is in the same block as C1 but needs to drive a long distance unladen before reaching the container." +
                "<br>2) RTG2 is in the neighbor block but is physically much closer to the container. ",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize RTG2 to avoid a long unladen drive from RTG1",
                        "b) I prefer to prioritize RTG2 to avoid a long unladen drive from RTG1",
                        "c) I have no preference between RTG1 and RTG2",
                        "d) I prefer to prioritize RTG1 to avoid the expensive and risky operation of changing block for RTG2",
                        "e) I strongly prefer to prioritize RTG1 to avoid the expensive and risky operation of changing block for RTG2"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "efficient crane movement",
                "Q3-7",
                "reduce unladen drives within the block",
                "avoid changing blocks"));
        // ===============================================================
        // QUESTIONS FOR Q3-8: AVOID REPOSITIONING IDLE CRANES VS. REDUCE UNLADEN DRIVES
        // ===============================================================
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg020", "PairwiseComparison",
                "Two containers C1 and C2 are ready to be handled and are equally urgent. Which container should RTG1 handle next? " +
                "RTG1 is idle. " +
                "RTG2 is idle, but cannot handle C2 because of height limitations. " +
                "RTG3 is busy at the moment but will be able to handle C2 eventually. " +
                "RTG4 is busy at the moment but will be able to handle C1 eventually. " +
                "Which container should be handled by RTG1 first?",
                "1) RTG1 is idle." +
                "<br>2) RTG2 is idle, but cannot handle C2 because of height limitations." +
                "<br>3) RTG3 is busy at the moment but will be able to handle C2 eventually." +
                "<br>4) RTG4 is busy at the moment but will be able to handle C1 eventually." +
                "<br>. C1 is very far from RTG1." +
                "<br>. C2 is close to RTG1 but the idle crane RTG2 stands in the way between him and RTG1. " +
                "<br>Therefore:" +
                "<br>. If RTG1 handles C1, this will require a long unladen drive. We will assume RTG3 will handle C2 later. " +
                "<br>. If RTG1 handles C2, this will require RTG2 to reposition. We will assume that RTG4 will handle C2 later." +
                "",
                true,
                createSimpleChoicesList(
                        "a) I strongly prefer to prioritize C1 to avoid wasting time in repositioning RTG2.",
                        "b) I prefer to prioritize C1 to avoid wasting time in repositioning RTG2.",
                        "c) I have no preference between C1 and C2",
                        "d) I prefer to prioritize C2 to avoid a long unladen drive from RTG1",
                        "e) I strongly prefer to prioritize C2 to avoid a long unladen drive from RTG1"
                ),
                Collections.emptyList(), Collections.emptyList(),
                "efficient crane movement",
                "Q3-8",
                "avoid repositioning idle cranes",
                "reduce unladen drives within the block"));
        // ===============================================================
        // QUESTIONS ABOUT EXPRESSING PRIORITY FOR A SET OF Q2 DECISION CRITERIA
        // ===============================================================
        List<String> operationalCriteria = new ArrayList<>();
        // These three strings are exactly the category names used by rtg001 to rtg012: terminal
        // operations for rtg001 to rtg003, yard crane efficiency for rtg004 to rtg009, and
        // horizontal transport efficiency for rtg010 to rtg012.
        operationalCriteria.add("terminal operations");
        // Index 1 pairs with the label Yard Crane Efficiency at the same position in rtg021's item
        // list.
        operationalCriteria.add("yard crane efficiency");
        // Index 2 pairs with Horizontal Transport Efficiency. A fourth concept would need an entry
        // here, a matching label below, and questions that carry it as their category.
        operationalCriteria.add("horizontal transport efficiency");
        // rtg021 has the same shape as rtg017 but rates the three concepts instead of move kinds,
        // with code Q4-1 and category root, a string used by no other entry. Appended last, it
        // sits at index 20. The categories form chains of matching text: rtg021 rates the concepts
        // that rtg001 to rtg012 use as categories. The criteria of those questions then reappear
        // as categories of later ones, such as urgent moves for rtg013 to rtg015, follow preferred
        // sequences for rtg016, and efficient crane movement for rtg018 to rtg020.
        _rtgSequencerQuestions.add(new RtgSequencerQuestion(
                "rtg021", "RelativeImportance",
                "Considering the three operational concepts described in the picture below, " +
                "which importance do they have in your terminal operational strategy?", "",
                true, Collections.emptyList(),
                createSimpleChoicesList(
                        "Very High", "High", "Medium", "Low", "Very Low", "Not Important At All"
                ),
                createSimpleChoicesList(
                        "Terminal Operations",
                        "Yard Crane Efficiency",
                        "Horizontal Transport Efficiency"
                ),
                "root",
                "Q4-1",
                operationalCriteria));
    }

    /**
     * Turns any number of texts into a List in argument order, so answers a to e and scale levels
     * keep the order in which they are written. Zero arguments give an empty list, and duplicate
     * texts stay as separate elements. The NotNull annotation does not stop a null array: passing
     * one would make Arrays.stream throw NullPointerException, while null elements inside the
     * array would be carried into the list.
     */
    private static List<String> createSimpleChoicesList(@NotNull String... inChoices) {
        // Each call builds a new list, so no two questions share a choices list. Collectors.toList
        // makes no promise about the list's concrete type or mutability, so code elsewhere should
        // not count on being able to add to these lists.
        return Arrays.stream(inChoices).collect(Collectors.toList());
    }

    /**
     * Returns the field itself rather than a copy. Any add, remove or clear by a caller changes
     * what every later caller of the same instance sees, and the element order is the construction
     * order from rtg001 to rtg021.
     */
    public List<RtgSequencerQuestion> getRtgSequencerQuestions() {
        // The result is never null, because the field is set at its declaration and nothing in the
        // class reassigns it.
        return _rtgSequencerQuestions;
    }
}
